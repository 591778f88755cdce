/*
 * Simulates a ball rolling over a smooth surface and draws it in a Swing window that runs either
 * as an applet or as a desktop application. setField does the setup: it spreads a 10 by 8 grid of
 * points over the drawing panel, places a random hole and raises random heights. It then derives
 * the Bezier tangent and patch control points and colours the patches by height, while setSC2
 * builds the view basis that convGtoS2 projects with. Hit or a click in the field sets angle and
 * speed, and hit starts a thread on run, which steps the ball down the slope, records its track
 * and repaints until it drops in the hole, leaves the field or reaches the point limit; in demo
 * mode run2 animates the view instead. runFlag, shared by the event handlers and that thread,
 * starts, pauses and stops the loop.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Fields below are shared by the Swing event handlers, the paint methods and the worker thread
 * that hit starts with this object as its Runnable.
 */
public class Fsurf extends JApplet implements Runnable 
{
    static String version = "[Ver 1.2]";
    /**
     * Stays 1 when a browser creates the applet; main sets it to 0 before building the frame so
     * init does not call getParameter.
     */
    static int appletMode = 1;
    /**
     * Self reference handed to new Thread as the Runnable and to JOptionPane as the dialog parent.
     */
    Fsurf pf = this;
    Thread th;
    /**
     * setField sets it to 1; the mouse handlers ignore input until then, and paint runs the first
     * field setup while it is still 0.
     */
    int startFlag = 0;  //最初の起点設定でセットされる
    /**
     * hit moves it 1 → 2 → 1 on each Hit press and sets 0 on Clear; run only advances the ball at
     * 1 and leaves its loop at 0.
     */
    int runFlag = 0;  //0 : no run, 1 : run, 2: stop

    /**
     * Equals the selected combo index 0–3: 0 draws only grey net lines, 1 draws coloured dots with
     * net lines in the dot colours, 2 fills coloured quads under grey lines, 3 fills quads without
     * net lines.
     */
    int paintMode = 2;
    /**
     * 9 is also accepted at start-up: init keeps the extra option entries in the combo box for it
     * and then turns it into 0.
     */
    static int isurfType = 0;  //0:標準, 1:鍾乳洞, 2:デモ（自動運転）
    int velAdjust = 1;  //1の時現在地の高さに応じて、初速度でスタート地点を通過するように調整する
    /**
     * outMessage sets it from the Retry answer after a hole-in or out-of-bounds shot; hit(0) keeps
     * hole and field when it is 1.
     */
    int retry = 0;  //1の時、穴の位置を変えずに再挑戦する

    /*--------------------
        Panel1 data
    ---------------------*/ 
    JPanel p1 = new JPanel();
    JPanel p11 = new JPanel();
    JLabel labAng =new JLabel("打球の角度（α）",JLabel.CENTER);
    JLabel labVel =new JLabel("打球の速度（ｖ）",JLabel.CENTER);
    /**
     * hit parses both with Double.parseDouble, so text that is not a number throws there; paint
     * rewrites both after every repaint.
     */
    JTextField tfAng = new JTextField("0");
    JTextField tfVel = new JTextField("10");

    JButton btnField = new JButton("Field変更");
    JButton btnHole = new JButton("Hole位置変更");
    JButton btnHit = new JButton("Hit");
    JButton btnClear = new JButton("Clear（中止）");

    JPanel p12 = new JPanel();
    JPanel p12a = new JPanel();
    JLabel labDelTh =new JLabel("時間刻み⊿t",JLabel.CENTER);
    JLabel labNmvh =new JLabel("山谷の数",JLabel.CENTER);
    JLabel labScoreh =new JLabel("Score",JLabel.CENTER);
    /**
     * Indices 0–3 map straight onto paintMode, index 5 opens the option dialog in setPaintMode and
     * index 4 is only a separator; init removes the last two unless isurfType is 9.
     */
    Object item1[] = { "paintなし", "paint-1", "paint-2", "paint-3", "--------", "option param." };
    JComboBox cb1 = new JComboBox(item1);
    /**
     * hit reads it into delta and drops any fraction: 2.9 gives 2.
     */
    JTextField tfDelT = new JTextField("2");
    /**
     * setMandV0 reads it, clamps it to 1..MM*NN and writes the clamped value back.
     */
    JTextField tfNmv = new JTextField("10");
    JTextField tfScore = new JTextField("0 / 0");  //正解率を出力
    JButton btnReset = new JButton("Reset");
    /**
     * Built in init as an anonymous panel that records its size in wb and hb before drawing the
     * four view-control boxes.
     */
    JPanel p12b;

    /*--------------------
        Panel2 data
    ---------------------*/ 
    JPanel p2 = new JPanel();
    /**
     * Its paint override stores the panel size in w and h, which every screen conversion and the
     * grid layout in setField depend on.
     */
    JPanel p22;  //フィールド表示
    /**
     * run ends the shot with message 3 once iq reaches this count.
     */
    int NQ = 5000;  //ボール運動の計算点の上限値
    int iq = 0;  //計算中の点数カウンタ
    /**
     * Trajectory samples x, y, z; only the first iq rows are valid, and paintP22 draws exactly
     * those.
     */
    double qall[][] = new double[NQ][3];
    double q0[] = new double[3];   //発射点（出発点）
    /**
     * Current ball position; run advances it each step, and checkHoleIn may move it onto the
     * middle of the chord it cuts through the hole.
     */
    double q[] = new double[3];  //中間到達点
    /**
     * Scratch screen position, overwritten by each projection in paintP22 and in the view
     * handlers.
     */
    int qs2[] = new int[2];

    int MM = 10;  //X方向の四角メッシュ数
    int NN = 8;  //Y方向の四角メッシュ数
    
    /**
     * Samples per patch edge for drawing and colouring; setPaintMode clamps changes to 1..10
     * because qmc and col are sized with the initial value 10.
     */
    int nd = 10;  //各メッシュの分割数
    //--- メッシュ格子点の座標と接線方向の制御点 ---
    double qxyz[][][] = new double[MM+1][NN+1][3];
    /**
     * qxyz holds grid points whose x and y setField spaces evenly over the panel and whose z holds
     * the heights. qu1[i][j] and qu2[i][j] are the two inner Bezier control points of the grid
     * edge from point (i, j) to (i+1, j); qv1 and qv2 do the same for the edge to (i, j+1).
     */
    double qu1[][][] = new double[MM+1][NN+1][3];
    double qu2[][][] = new double[MM+1][NN+1][3];
    double qv1[][][] = new double[MM+1][NN+1][3];
    double qv2[][][] = new double[MM+1][NN+1][3];

    //--- 定数ベクトルq00〜q33を求める ---
    double q00[][][] = new double[MM][NN][3];
    /**
     * Per-patch 4×4 Bezier control net: in qAB[i][j], A indexes along x (u) and B along y (v), so
     * q00, q03, q30 and q33 are the patch corners.
     */
    double q01[][][] = new double[MM][NN][3];
    double q02[][][] = new double[MM][NN][3];
    double q03[][][] = new double[MM][NN][3];
    double q10[][][] = new double[MM][NN][3];
    double q11[][][] = new double[MM][NN][3];
    double q12[][][] = new double[MM][NN][3];
    double q13[][][] = new double[MM][NN][3];
    double q20[][][] = new double[MM][NN][3];
    double q21[][][] = new double[MM][NN][3];
    double q22[][][] = new double[MM][NN][3];
    double q23[][][] = new double[MM][NN][3];
    double q30[][][] = new double[MM][NN][3];
    double q31[][][] = new double[MM][NN][3];
    double q32[][][] = new double[MM][NN][3];
    double q33[][][] = new double[MM][NN][3];

    //--- メッシュ内の分割点 ---
    double qmc[][][] = new double[(MM+1)*nd][(NN+1)*nd][3];  //分割点のxyz
    /**
     * qmc is sized one patch larger than col so that the fill quads in drawFsurf_mesh can read
     * index i*nd+nd at a patch's far edge; col holds a packed 0xRRGGBB colour per small cell,
     * filled by setFieldColor.
     */
    int col[][] = new int[MM*nd][NN*nd];  //分割点の色（RGB値）

    /**
     * z stays 0; setHole places the hole inside one grid cell.
     */
    double qh[] = new double[3];  //穴の(x,y,z)座標
    int qhs2[] = new int[2];
    /**
     * Grid cell holding the hole; setMandV0 keeps that cell's four corners at height 0.
     */
    int iuh,ivh;  //穴が入っているメッシュの座標 

    /**
     * Aim point on the z = 0 plane from the last click in the field; qas2 is its screen position.
     */
    double qa[] = new double[3];  //打球方向を示す座標
    int qas2[] = new int[2];
    int rb = 5;  //打球の半径
    int rh = 20;  //穴の半径
    int rArc;

    Random rand = new Random();
    double GG = 0.098;  //重力定数
    double ang;  //打球の角度
    double vel0;  //打球の速度
    /**
     * paint sets it on first setup from the field size, and the m option can overwrite it; hit and
     * mouseP22 cap vel0 at it.
     */
    double vel0max;
    double vel1;  //運動中の現在速度
    int delta = 2;  //運動の時間刻み幅
    int nmv = 10;
    /**
     * setMandV0 draws each height from [high0, high0+high1), i.e. 10 to 30, and setFieldColor uses
     * their sum as its colour range.
     */
    int high0 = 10;  //山谷の高さ幅
    int high1 = 20;
    int score0 = 0;  //打球数
    int score1 = 0;  //入った回数
    /**
     * run sets it to 1 once the ball is found in the hole.
     */
    int success = 0;
    int slp = 20;  //表示のスリープタイム

    /**
     * w and h come from the drawing panel's paint, wb and hb from the control strip's paint.
     */
    int w,h;  //描写ウィンドウの幅と高さ
    int wb,hb;
    /**
     * Margin kept between the grid and the panel edge.
     */
    int dx = 10;  //ウインドウの余裕幅
    int dy = 10;

    //---Coordinate Transfer 定数群 ---
    int alpha = -45;  //視点の反時計回転角度（-360～360）
    int beta = 35;  //視点の俯角角度（0～90）
    /**
     * Zoom factor multiplied into projected coordinates; the wheel keeps it within 0.1..5.
     */
    double sf = 1.0;  //縮尺率
    double[] ex = new double[3];  //画面のX軸を表す単位ベクトル
    double[] ey = new double[3];  //画面のY軸を表す単位ベクトル
    double[] ez = new double[3];  //視線方向ベクトル（逆方向）

    //--- other data ---
    DecimalFormat df = new DecimalFormat(".000", new DecimalFormatSymbols(Locale.US));  //表示値をHitで読み直すので小数点は常に「.」

    /*-------------------------------------------
        main
    -------------------------------------------*/
    public static void main( String[] args )
    {
        // Marks application mode so init takes isurfType from the command line instead of from
        // applet parameters.
        appletMode = 0;

        if (args.length > 0){
            // A non-numeric argument throws NumberFormatException before any window appears.
            isurfType = Integer.parseInt(args[0]);  //アプリではコマンドラインでセットしている
        }

        JFrame fr;
        // 9 is titled as the standard game; init later rewrites it to 0.
        if (isurfType == 0 || isurfType == 9){
            fr = new JFrame("iSurf Golf: ゴルフゲーム　" + version);
        }else if (isurfType == 1){
            fr = new JFrame("iSurf Cave: なめらかくぼみの中にボールが落ちたら　" + version);
        }else{
            fr = new JFrame("iSurf Demo: なめらか曲面のデモ　" + version);
        }
        // The String constructor calls init itself, which outside an applet no browser does.
        fr.getContentPane().add(new Fsurf("Win"));
        fr.setSize(780, 650);
        fr.setVisible(true);
        fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /*-------------------------------------------
        Constructer 1
    -------------------------------------------*/
    public Fsurf(){  //for Applet
    }	

    /*-------------------------------------------
        Constructer 2
    -------------------------------------------*/
    public Fsurf(String mode){  //for Application (Windows mode)
        this.init();
    }

    /*-------------------------------------------
        init : アプレット起動時とConstructer 2から呼ばれる
    -------------------------------------------*/
    public void init(){
        Container c = getContentPane();	c.setLayout(new BorderLayout());
        Border waku1 = BorderFactory.createLineBorder( Color.GREEN, 1 );  //ComboBox用
        Border waku2 = BorderFactory.createLineBorder( Color.ORANGE, 2 );  //描写ウィンドウ用


        /*--------------------------------------------------
            Panel1のコンポーネントをレイアウトして配置
        --------------------------------------------------*/ 
        if (appletMode == 1){  //Appletの時のみこの部分が実行される
            // getParameter returns null when the page lacks isurfType, and parseInt then throws.
            isurfType = Integer.parseInt( getParameter("isurfType") );
        }

        // The top area holds two side-by-side halves: inputs and buttons on the left, settings and
        // the view-control strip on the right.
        p1.setLayout(new GridLayout(1,2));
        p11.setLayout(new GridLayout(4,2));
        p11.add(labAng);   setBF1(labAng); 
        p11.add(labVel);   setBF1(labVel); 
        p11.add(tfAng);    tfAng.setHorizontalAlignment(SwingConstants.CENTER);
        p11.add(tfVel);    tfVel.setHorizontalAlignment(SwingConstants.CENTER);

        p11.add(btnField);    btnField.setBackground(Color.GREEN); 
        p11.add(btnHole);     btnHole.setBackground(Color.GREEN); 
        p11.add(btnHit);      btnHit.setBackground(Color.GREEN); 
        p11.add(btnClear);    btnClear.setBackground(Color.GREEN); 

        p1.add(p11);

        p12.setLayout(new GridLayout(2,1));
        p12a.setLayout(new GridLayout(2,4));
        p12a.add(labDelTh);  setBF1(labDelTh);
        p12a.add(labNmvh);   setBF1(labNmvh);
        p12a.add(labScoreh); setBF1(labScoreh);
        p12a.add(cb1);       cb1.setBorder(waku1);
        p12a.add(tfDelT);    tfDelT.setHorizontalAlignment(SwingConstants.CENTER);
        p12a.add(tfNmv);     tfNmv.setHorizontalAlignment(SwingConstants.CENTER);
        p12a.add(tfScore);   tfScore.setHorizontalAlignment(SwingConstants.CENTER);
        p12a.add(btnReset);

        p12.add(p12a);

        // Overrides paint so the width and height are captured before paintP12b divides them into
        // four columns.
        p12b = new JPanel(){
            public void paint(Graphics g){
                super.paint(g);
                wb = getWidth();
                hb = getHeight();
                paintP12b(g);
            }
        };
        p12b.setBorder(waku2);
        p12.add(p12b);
        // A wheel turn over this strip changes view angle, tilt, zoom or step delay, depending on
        // the column under the pointer.
        p12b.addMouseWheelListener(new MouseWheelListener(){
            public void mouseWheelMoved(MouseWheelEvent e) { mouseP12bw(e); }} );

        p1.add(p12);
        c.add(p1, BorderLayout.NORTH);

        /*--------------------------------------------------
            Panel2のコンポーネントをレイアウトして配置
        --------------------------------------------------*/ 
        p2.setLayout(new GridLayout(1,1));

        // Captures w and h on every paint; the first full paint must come before setField so that
        // the grid fits the panel.
        p22 = new JPanel(){
            public void paint(Graphics g){
                super.paint(g);
                w = getWidth();
                h = getHeight();
                paintP22(g);
            }
        };
        p22.setBorder(waku2);
        p2.add(p22);
        // A press chooses shot direction and speed; a wheel turn here only rotates the view.
        p22.addMouseListener(new MouseAdapter(){ public void mousePressed (MouseEvent e) {mouseP22(e);} });
        p22.addMouseWheelListener(new MouseWheelListener(){ 
                public void mouseWheelMoved(MouseWheelEvent e) { mouseP22w(e); }} );

        c.add(p2, BorderLayout.CENTER);

        /*------------------------------------
            Button入力処理（クリックリスナー）
        ------------------------------------*/ 
        ActionListener ls0 = new ActionListener(){
            public void actionPerformed(ActionEvent e){
                Object object = e.getSource();
                // Each button routes into one state method; the repaint after the chain refreshes
                // the text fields through paint.
                if (object == btnField){
                    setField();
                }else if (object == btnHole){
                    setHole();
                }else if (object == btnHit){
                    hit(1);
                }else if (object == btnClear){
                    hit(0);
                }else if (object == btnReset){
                    resetView();
                }
                repaint();
            }
        } ;
        btnField.addActionListener(ls0); btnHole.addActionListener(ls0); btnHit.addActionListener(ls0);
        btnClear.addActionListener(ls0);  btnReset.addActionListener(ls0); 

        /*-----------------------------------------------------
            Combo Box入力処理 : paintMode入力 : (リスナー)
        -----------------------------------------------------*/ 
        ItemListener ls1 = new ItemListener(){
            public void itemStateChanged(ItemEvent e){
                // A selection change fires both DESELECTED and SELECTED events; ignoring the
                // former keeps setPaintMode to one call per change.
                if (e.getStateChange() == ItemEvent.DESELECTED) return;
                Object object = e.getSource();
                if ( object == cb1){  setPaintMode();			}
            }
        } ;
        cb1.addItemListener(ls1);

        if (isurfType != 9){
            // Index 5 is removed first so that index 4 still names the separator.
            cb1.removeItemAt(5); //(option param.)を消去
            cb1.removeItemAt(4); //(------------)を消去
        }
        else{
            isurfType = 0;  //isurfType = 9の時は、isurfType = 0（標準設定）にする
        }

        // Moves the selection away from index 0, which fires the listener and sets paintMode to 2
        // through setPaintMode.
        cb1.setSelectedIndex(2);
        setToolTip();  //Toolをセット

        repaint();
    }

    /*----------------------------------------------------
        calcAng
    -----------------------------------------------------*/
    public double[] calcAng(double v[])
    {
        // Returns [azimuth, elevation] of v in radians. Near vertical, asin loses precision, so
        // for |z|/|v| above 0.9 the elevation comes from acos of the horizontal length ratio,
        // signed by z. Example v = (1, 0, 1): the ratio 0.707 uses asin, giving π/4, with azimuth
        // 0. A zero vector gives NaN.
        double[] calcAng = new double[2];
        double v1 = Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
        if ( v[2]/v1 < -0.9 ){
            calcAng[1] = -Math.acos(Math.sqrt(v1*v1 - v[2]*v[2]) / v1);
        }
        else if ( v[2]/v1 > 0.9 ){
            calcAng[1] = Math.acos(Math.sqrt(v1*v1 - v[2]*v[2]) / v1);
        }
        else{
            calcAng[1] = Math.asin(v[2] / v1);
        }
        calcAng[0] = Math.atan2(v[1], v[0]);

        return calcAng;
    }

    /*-----------------------------
        checkHoleIn (前の点との線分が穴を横切るか)
    -----------------------------*/
    public boolean checkHoleIn(double p0[], double p1[], double pm[])
    {
        // Intersects the xy line through p0 toward p1 with the hole circle, ignoring z. With unit
        // direction u, the points p0 + t·u on the circle satisfy t² + 2bt + (|p0 − qh|² − rh²) =
        // 0, so c is the reduced discriminant and the roots are −b ± √c.
        double x0 = p0[0];
        double y0 = p0[1];
        // If p0 equals p1, len is 0, ux and uy become NaN, every comparison below is false and the
        // method returns false.
        double len = Math.sqrt((p1[0]-x0)*(p1[0]-x0) + (p1[1]-y0)*(p1[1]-y0));
        double ux = (p1[0]-x0) / len;
        double uy = (p1[1]-y0) / len;
        double b = ux*(x0-qh[0]) + uy*(y0-qh[1]);
        double c = b*b - ((x0-qh[0])*(x0-qh[0]) + (y0-qh[1])*(y0-qh[1]) - rh*rh);
        // Negative c means the line passes farther than rh from the hole centre.
        if (c < 0.0) return false;

        double t1 = -b + Math.sqrt(c);
        double t2 = -b - Math.sqrt(c);
        // A root strictly between 0 and len means the segment itself crosses the circle edge.
        // Example p0 = (0,0), p1 = (100,0), hole (50,10), rh 20: b = −50, c = 300, roots 32.7 and
        // 67.3, midpoint 50, so q becomes (50,0).
        if ((t1 > 0.0 && t1 < len) || (t2 > 0.0 && t2 < len)){
            // This point of the line is the one nearest the hole centre; it overwrites both q and
            // pm, which run passes as the stored copy of the current point.
            double tm = (t1 + t2) / 2.;  //弦の中点
            q[0] = x0 + ux*tm;
            pm[0] = q[0];
            q[1] = y0 + uy*tm;
            pm[1] = q[1];
            return true;
        }else{
            return false;
        }

    }

    /*----------------------------------------------------
        convAng（角度を度・分・秒の文字列に変換）
    -----------------------------------------------------*/
    public String[] convAng(double a)
    {
        // Splits |a| (radians) into whole degrees, minutes and rounded seconds as strings. Example
        // 0.5 rad = 28.6479°: 28°, 0.6479×60 = 38.87 → 38′, 0.87×60 = 52.4 → 52″.
        int iad[] = new int[3];
        String[] anga = new String[3];
        double a0 = a;

        a = Math.abs(a);
        a = a * 180. / Math.PI;

        iad[0] = (int)a; iad[1] = (int)((a-iad[0]) * 60.); //度、分
        iad[2] = (int)Math.round(((a-iad[0])*60.-iad[1]) * 60.);  //秒
        // Rounding can give 60 seconds, e.g. from 59.6″; that carries into minutes, and 60 minutes
        // carry into degrees.
        if (iad[2] == 60){
            iad[1] = iad[1] + 1;
            iad[2] = 0;
        }
        if (iad[1] == 60){
            iad[0] = iad[0] + 1;
            iad[1] = 0;
        }

        for(int i = 0; i < 3; i++){
            anga[i] = ""+ iad[i];
        }

        // The minus sign goes on the degree string only, and is left off when every part rounds to
        // 0.
        if (iad[0] + iad[1] + iad[2] > 0 && a0 < 0){  //０の時を除く
            anga[0] = "-"+anga[0];
        }
        
        return anga;
    }

    /*------------------------------
        coordinate変換（座標変換）関数群
    ------------------------------*/
    public int[] convGtoS2(double px[])  //配列数値
    { 
        // Projects a world point onto the screen basis ex, ey, scales it by sf and puts the world
        // origin at the panel centre; screen y grows downward, hence the minus. Example with alpha
        // 0: ex = (0,1,0), so world (0,100,0) at sf 1 lands 100 px right of centre. setSC2 must
        // have run and w, h must be set.
        int px2[] = new int[2];
        px2[0] = w/2 + (int)(vipd(ex,px)*sf);
        px2[1] = h/2 - (int)(vipd(ey,px)*sf);
        return px2;
    }
    /**
     * Same projection for separate coordinates.
     */
    public int[] convGtoS2(double px,double py,double pz)  //変数値
    { 
        int px2[] = new int[2];
        px2[0] = w/2 + (int)(vipd(ex,new double[] {px,py,pz})*sf);
        px2[1] = h/2 - (int)(vipd(ey,new double[] {px,py,pz})*sf);
        return px2;
    }

    /**
     * Inverts convGtoS2 for points on z = 0: with screen offsets d1 = ex·p and d2 = ey·p it solves
     * the 2×2 system by Cramer's rule. Given the basis from setSC2, the determinant dd works out
     * to sin(beta), about 0.574 at the default 35°.
     */
    public double[] convS2toG(int px2[])
    {
        double d1 = px2[0] - w/2;
        double d2 = -(px2[1] - h/2);
        d1 = d1 / sf;
        d2 = d2 / sf;

        double px[] = new double[3];
        double dd = ex[0]*ey[1]-ex[1]*ey[0];
        px[0] = (d1*ey[1]-ex[1]*d2)/dd;
        px[1] = (ex[0]*d2-d1*ey[0])/dd;

        px[2] = 0;  //Ｚ＝０の面

        return px;
    }

    /*------------------------------------------------
        drawFsurf（パッチ境界線）
    ------------------------------------------------*/
    public void drawFsurf(Graphics g)
    {
        // Draws every grid line as a chain of cubic Bezier segments: first the lines of constant i
        // along y using qv1, qv2, then the lines of constant j along x using qu1, qu2. Each
        // segment is sampled at t = l/nd; only the last segment of a line takes the extra sample t
        // = 1, since every other end point is the next segment's start, giving 7·10 + 11 = 81
        // samples on a y line.
        double px[] = new double[3];
        int px2[] = new int[2];
        int q2[] = new int[2];
        // Local copy that shadows the field; it is reset per segment and raised by one for a
        // line's last segment.
        int nd = this.nd;

        //--- border lines (Bezier curve) ---
        g.setColor(Color.BLUE);
        if (isurfType > 0) g.setColor(Color.ORANGE);

        for (int i = 0; i <= MM; i++) {
            for (int j = 0; j < NN; j++) {
                nd = this.nd;
                if (j == NN-1) nd = this.nd+1; //２つのブロック間の点の重複を防ぐ
                for (int l = 0; l < nd; l++){
                    double t0 = l*1.0/this.nd;
                    for (int k = 0; k < 3; k++) {
                        px[k] = (1.-t0)*(1.-t0)*(1.-t0)*qxyz[i][j][k] 
                            + 3*(1.-t0)*(1.-t0)*t0*qv1[i][j][k] 
                            + 3*(1.-t0)*t0*t0*qv2[i][j][k] 
                            + t0*t0*t0*qxyz[i][j+1][k];
                    }

                    px2 = convGtoS2(px);                 
                    // j + l > 0 skips the first sample of each whole line so it is not joined to
                    // the end of the previous line; q2 keeps the last screen point between
                    // samples.
                    if (j+l > 0) g.drawLine(q2[0],q2[1],px2[0],px2[1]);
                    for (int k = 0; k < 2; k++) q2[k] = px2[k];
                }
            }
        }
        for (int i = 0; i <= NN; i++) {
            for (int j = 0; j < MM; j++) {
                nd = this.nd;
                if (j == MM-1) nd = this.nd+1; //２つのブロック間の点の重複を防ぐ
                for (int l = 0; l < nd; l++){
                    double t0 = l*1.0/this.nd;
                    for (int k = 0; k < 3; k++) {
                        px[k] = (1.-t0)*(1.-t0)*(1.-t0)*qxyz[j][i][k] 
                            + 3*(1.-t0)*(1.-t0)*t0*qu1[j][i][k] 
                            + 3*(1.-t0)*t0*t0*qu2[j][i][k] 
                            + t0*t0*t0*qxyz[j+1][i][k];
                    }

                    px2 = convGtoS2(px);                 
                    if (j+l > 0) g.drawLine(q2[0],q2[1],px2[0],px2[1]);
                    for (int k = 0; k < 2; k++) q2[k] = px2[k];
                }
            }
        }
    }


    /*------------------------------------------------
        drawFsurf_mesh
    ------------------------------------------------*/
    public void drawFsurf_mesh(Graphics g)
    {
        // Walks each patch twice. The first pass fixes u = l/nd, sweeps v = m/nd and evaluates the
        // tensor Bernstein sum of the 16 control points, drawing coloured dots (mode 1) or filling
        // the quad of four neighbouring qmc samples (modes 2 and 3) as it goes. The second pass
        // swaps the weights so v is fixed and u sweeps, drawing the crossing net lines. Points and
        // colours come from setFieldColor, which must have run for the current nd and paintMode.
        double dbu0,dbu1,dbu2,dbu3,dbv0,dbv1,dbv2,dbv3;
        double px[] = new double[3];
        int px2[] = new int[2];
        int q2[] = new int[2];
        int[] px2a = new int[2];
        int[] xp = new int[4];  //四角形の頂点のx座標
        int[] yp = new int[4];  //四角形の頂点のy座標
        Graphics2D g2 = (Graphics2D)g;


        //--- 進行方向の網と面の描写 ---
        for (int i = 0; i < MM; i++) {  
            for (int j = 0; j < NN; j++) {
                int nd = this.nd;
                // Only the last patch column samples l = nd, so its u = 1 edge line is drawn once
                // and shared edges are not drawn twice.
                if (i == MM-1) nd = this.nd+1; //２つのブロック間の点の重複を防ぐ
                for (int l = 0; l < nd; l++){
                    double t0 = l*1.0/this.nd;
                    dbu0 = 1.*(1.-t0)*(1.-t0)*(1.-t0);
                    dbu1 = 3.*(1.-t0)*(1.-t0)*t0;
                    dbu2 = 3.*(1.-t0)*t0*t0;
                    dbu3 = 1.*t0*t0*t0;

                  /*---------------------------------------------------------------
                    // 進行方向の網の描写
                  ---------------------------------------------------------------*/
                    for (int m = 0; m <= this.nd; m++) {
  
                        double t1 = m*1.0/this.nd;
                        dbv0 = 1.*(1.-t1)*(1.-t1)*(1.-t1);
                        dbv1 = 3.*(1.-t1)*(1.-t1)*t1;
                        dbv2 = 3.*(1.-t1)*t1*t1;
                        dbv3 = 1.*t1*t1*t1;
                        for (int n = 0; n < 3; n++) {
                            px[n] = dbu0*(q00[i][j][n]*dbv0+q01[i][j][n]*dbv1+q02[i][j][n]*dbv2+q03[i][j][n]*dbv3)
                                  + dbu1*(q10[i][j][n]*dbv0+q11[i][j][n]*dbv1+q12[i][j][n]*dbv2+q13[i][j][n]*dbv3)
                                  + dbu2*(q20[i][j][n]*dbv0+q21[i][j][n]*dbv1+q22[i][j][n]*dbv2+q23[i][j][n]*dbv3)  
                                  + dbu3*(q30[i][j][n]*dbv0+q31[i][j][n]*dbv1+q32[i][j][n]*dbv2+q33[i][j][n]*dbv3);
                        }
                        px2 = convGtoS2(px);

                        //--- 点を打つ ---
                        if (paintMode == 1 && l<this.nd && m<this.nd){
                            // Cells exist only for l, m < nd; samples on the patch's far edge
                            // belong to the next patch's cells.
                            g.setColor(new Color(col[i*this.nd+l][j*this.nd+m]));
                            px2a = convGtoS2(qmc[i*this.nd+l][j*this.nd+m]);
                            g.drawRect(px2a[0]-1, px2a[1]-1, 2, 2);
                        }

                        //--- 面を塗る　---
                        if (paintMode >= 2 && l<this.nd && m<this.nd){
                            // The quad uses cell (l, m) and its +1 neighbours in qmc; at a patch's
                            // far edge these read the next patch's first row, or the extra row
                            // that setFieldColor stores in modes 2 and 3.
                            g.setColor(new Color(col[i*this.nd+l][j*this.nd+m]));

                            px2a = convGtoS2(qmc[i*this.nd+l][j*this.nd+m]);
                            xp[0] = px2a[0]; yp[0] = px2a[1];
                            px2a = convGtoS2(qmc[i*this.nd+l+1][j*this.nd+m]);
                            xp[1] = px2a[0]; yp[1] = px2a[1];
                            px2a = convGtoS2(qmc[i*this.nd+l+1][j*this.nd+m+1]);
                            xp[2] = px2a[0]; yp[2] = px2a[1];
                            px2a = convGtoS2(qmc[i*this.nd+l][j*this.nd+m+1]);
                            xp[3] = px2a[0]; yp[3] = px2a[1];
                            g2.fill( new Polygon(xp,yp,4));
                        }

                        //--- 網の描写 ---
                        if (paintMode != 1) g.setColor(Color.LIGHT_GRAY);  //薄く表示

                        // In mode 1 the line keeps the dot colour just set; other modes draw it
                        // light grey. m > 0 avoids joining this curve's first sample to the
                        // previous curve's last point.
                        if (paintMode != 3 && m > 0){
                            g.drawLine(q2[0],q2[1],px2[0],px2[1]);  //paintMode３では表示しない
                        }
                        for (int k = 0; k < 2; k++) q2[k] = px2[k];  //次回のための退避

                    }
                }

              /*---------------------------------------------------------------
                    // 交差方向の網の描写
              ---------------------------------------------------------------*/
                nd = this.nd;
                // Roles are swapped below: dbv (from m) weights the first, u, index and dbu (from
                // l) the second, so each l gives a line along u at fixed v.
                if (j == NN-1) nd = this.nd+1; //２つブロック間の点の重複を防ぐ
                for (int l = 0; l < nd; l++){
                    double t0 = l*1.0/this.nd;
                    dbu0 = 1.*(1.-t0)*(1.-t0)*(1.-t0);
                    dbu1 = 3.*(1.-t0)*(1.-t0)*t0;
                    dbu2 = 3.*(1.-t0)*t0*t0;
                    dbu3 = 1.*t0*t0*t0;
                    for (int m = 0; m <= this.nd; m++) {  
                        double t1 = m*1.0/this.nd;
                        dbv0 = 1.*(1.-t1)*(1.-t1)*(1.-t1);
                        dbv1 = 3.*(1.-t1)*(1.-t1)*t1;
                        dbv2 = 3.*(1.-t1)*t1*t1;
                        dbv3 = 1.*t1*t1*t1;
                        for (int n = 0; n < 3; n++) {
                            px[n] = dbv0*(q00[i][j][n]*dbu0+q01[i][j][n]*dbu1+q02[i][j][n]*dbu2+q03[i][j][n]*dbu3)
                                  + dbv1*(q10[i][j][n]*dbu0+q11[i][j][n]*dbu1+q12[i][j][n]*dbu2+q13[i][j][n]*dbu3)
                                  + dbv2*(q20[i][j][n]*dbu0+q21[i][j][n]*dbu1+q22[i][j][n]*dbu2+q23[i][j][n]*dbu3)  
                                  + dbv3*(q30[i][j][n]*dbu0+q31[i][j][n]*dbu1+q32[i][j][n]*dbu2+q33[i][j][n]*dbu3);
                        }
                        px2 = convGtoS2(px);                 

                        //--- 網の色を設定 ---
                        if (paintMode == 1 &&  m<this.nd && l<this.nd){
                            // Mode 1 colours the line from the cell at u sample m and v sample l,
                            // matching the swapped roles.
                            g.setColor(new Color(col[i*this.nd+m][j*this.nd+l]));
                        }

                        //--- 網の描写 ---
                        if (paintMode != 1) g.setColor(Color.LIGHT_GRAY);  //薄く表示
                        if (paintMode != 3 && m > 0){
                            g.drawLine(q2[0],q2[1],px2[0],px2[1]);
                        }

                        for (int k = 0; k < 2; k++) q2[k] = px2[k];  //次回のための退避

                    }
                }
            }
        }
    }

    /*-----------------------------------------
        hit
    -----------------------------------------*/
    public void hit(int flag)
    {
        // A Hit while idle sets up a new shot: setInit returns the ball to the start and clears
        // vel0 before the fields are parsed, speed is capped at vel0max, and a zero speed is
        // rejected except in demo mode.
        if (runFlag == 0 && flag == 1){
            setInit();

            ang = Double.parseDouble(tfAng.getText());
            vel0 = Double.parseDouble(tfVel.getText());
            if (vel0 > vel0max) vel0 = vel0max;

            if (vel0 == 0 && isurfType != 2){
                outMessage(2);
                return;
            }
            // Only Field and Hole are locked; Hit stays live for pause and resume, and Clear for
            // stopping.
            setEnable(false);
            vel1 = vel0;

            delta = (int)Double.parseDouble(tfDelT.getText());

            // Each shot gets a new thread; a previous one that is still alive ends on its own once
            // it sees runFlag 0.
            if (th != null) th = null;
            th = new Thread(pf);
            th.start();  // スレッド開始 (run() 実行開始)
            startFlag = 1;

        }

        // Every Hit press advances runFlag: 0 → 1 starts, 1 → 2 pauses, and 2 → 3 wraps back to 1
        // to resume. The thread above is started before this increment.
        if (flag == 1){
            runFlag++;
            if (runFlag > 2) runFlag = 1;

            if (runFlag == 1){
                btnHit.setBackground(Color.ORANGE);
                btnHit.setText("一時停止");
            }else if (runFlag == 2){
                btnHit.setBackground(Color.ORANGE);
                btnHit.setText("restart");
            }
            
        }else{  //flag == 0 の時
            // Clear, an ended shot or a declined retry picks a new hole (which also resets the
            // ball); after a Yes the hole stays.
            if (retry == 0) setHole();  //位置をそのままにするか、リクエストに応じて変更する

            // A new field comes every third shot (score0 3, 6, …) and also at score0 0, so Clear
            // before any shot rebuilds the field.
            if (retry == 0 && score0%3 == 0) setField();

            // run and run2 check runFlag and return at 0; dropping th does not by itself stop a
            // thread.
            runFlag = 0; //終了させる
            th = null; //threadをつぶす
            tfVel.setText(""+vel0);   vel1 = vel0;
            btnHit.setBackground(Color.GREEN);
            btnHit.setText("Hit");
            setEnable(true);
        }

        repaint();
    }

    /*-----------------------------------------
        mouseP12bw（操作パネルでのマウスホイール関数）
    -----------------------------------------*/
    public void mouseP12bw(MouseWheelEvent e)
    {
        if (startFlag == 0) return;

        int x1 = e.getX();
        int y1  = e.getY();

        // x1 / (wb / 4) picks one of four equal columns, e.g. wb 400 and x 250 give column 2
        // (zoom); a point on the far right edge can give 4, which matches no case. Each notch
        // moves alpha by 5° with wrap past ±360, beta by 5° within 0..90, sf by 0.1 within 0.1..5,
        // or slp by 1 ms within 1..100, where positive rotation shortens the delay.
        switch (x1/(wb/4)){
            case 0:
                alpha = alpha + e.getWheelRotation()*5;
                if (alpha > 360) alpha = alpha - 360;
                if (alpha < -360) alpha = alpha + 360;
                break;
            case 1:
                beta = beta + e.getWheelRotation()*5;
                if (beta > 90) beta = 90;
                if (beta < 0) beta = 0;
                break;
            case 2:
                sf = sf + e.getWheelRotation()/10.;
                if (sf > 5.) sf = 5.;
                if (sf < 0.1) sf = 0.1;
                break;
            case 3:
                slp = slp - e.getWheelRotation();
                if (slp > 100) slp = 100;
                if (slp < 1) slp = 1;
                break;
        }

        // The basis must be rebuilt before re-projecting; the cached screen points are refreshed
        // because paintP22 draws the hole and the aim mark from them.
        setSC2();  //Screen Csys ２次元表示用座標変換（from 3 dimension）

        qs2 = convGtoS2(q);  //再スクリーン座標変換
        qhs2 = convGtoS2(qh);
        qas2 = convGtoS2(qa);
        repaint();
    }

    /*-----------------------------------------
        mouseP22（マウスで打球方向と速度の決定）
    -----------------------------------------*/
    public void mouseP22(MouseEvent me)
    {
        if (startFlag == 0) return;
        // Only while no shot is in progress; setInit puts the ball back at the start and clears
        // the trace.
        if (runFlag != 0)  return;
        setInit();
    
        qas2[0] = me.getX();
        qas2[1] = me.getY();
        // The clicked pixel maps back to the z = 0 plane; ang is in degrees here, and run converts
        // it to radians.
        qa = convS2toG(qas2);
        
        ang = Math.atan2( qa[1] - q0[1], qa[0] - q0[0] ) * 180.0/Math.PI;
        // Speed is 1/100 of the aim distance: a click 300 units from the start gives 3.0.
        vel0 = vlen(qa,q0) / 100.;
        // Cave mode ignores the distance and gives a near-zero speed, so the slope alone moves the
        // ball.
        if (isurfType == 1) vel0 = 0.001;

        if (vel0 > vel0max) vel0 = vel0max;
        vel1 = vel0;
        
        repaint();
    }

    /*---------------------------------
        mouseP22w （描写ウィンドウでのマウスホイール関数）
    ----------------------------------*/
    public void mouseP22w(MouseWheelEvent e)
    {
        if (startFlag == 0) return;
        // Rotates only the azimuth; unlike the control strip there is no ±360 wrap here, and the
        // sine and cosine in setSC2 give the same view either way.
        alpha = alpha + e.getWheelRotation()*5;

        setSC2();  //Screen Csys ２次元表示用座標変換（from 3 dimension）

        qs2 = convGtoS2(q); //再スクリーン座標変換
        qhs2 = convGtoS2(qh);
        qas2 = convGtoS2(qa);
        repaint();
    }

    /*-----------------------------------------
        outMessage : ダイアログへのメッセージ出力
    -----------------------------------------*/
    public void outMessage(int kind)
    {
        // Beeps and shows a dialog. Kinds 0 (hole in, which also counts score1) and 1 (out of
        // bounds) ask Retry and set retry from the answer; kinds 2, 3 and 4 show a plain message
        // and leave retry as it was. The dialogs are modal, so a call from the worker thread waits
        // there until the user answers.
        int dialog = 0;
        String text = "";
        Toolkit.getDefaultToolkit().beep();

        if (kind == 0){
            text = "Hole in!";
            score1++;
            dialog = 1;
        }
        if (kind == 1){
            text = "OB ( Out of Bounds )";
            dialog = 1;
        }
        if (kind == 2){
            text = "打球の角度＆速度が未指定";
        }
        if (kind == 3){
            text = "計算点数が"+NQ+"をオーバー";
        }
        if (kind == 4){
            text = "デモ終了です。「Hit」をクリックすると再実行します。";
        }

        if (dialog == 0){
            JOptionPane.showMessageDialog(pf,text,"message",JOptionPane.PLAIN_MESSAGE);
        }else{
            int result = JOptionPane.showConfirmDialog(pf, text+"\n"+"Retry ?", "message", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                retry = 1;
            }
            else{
                retry = 0;
            }
        }
    }

    /*-----------------------------------------
        paint
    -----------------------------------------*/
    public void paint(Graphics g)
    {
        // Painting the children first lets the drawing panel record w and h before the first setup
        // below uses them.
        super.paint(g);

        if (startFlag == 0){  //初期セッティング
            // Example: a 760×500 panel gives qq = 370² = 136900 and rr = 480² = 230400; √367300
            // truncates to 606, and integer division by 100 leaves vel0max = 6.
            int qq = (w/2-dx);  qq = qq*qq;
            int rr = (h-2*dy);  rr = rr*rr;
            vel0max = (int)Math.sqrt(qq+rr) / 100;  //フィールドの対角距離/100を最高速度とする
            setToolTip();  //Toolをセット
            setField();
        }

        // Runs on every repaint, so the fields show ang in degrees and the live speed vel1, and
        // hit reads these same values back.
        tfAng.setText(df.format(ang));
        tfVel.setText(df.format(vel1));
        tfScore.setText(score1+" / "+score0);

    }

    /*-----------------------------------------
        paintP12b
    -----------------------------------------*/
    public void paintP12b(Graphics g)
    {
        g.setColor(Color.ORANGE);
        // The four equal boxes match the columns mouseP12bw uses; speed shows 1000/slp, e.g. 50
        // for the 20 ms default.
        for (int i = 0; i < 4; i++) g.drawRect(wb*i/4,0,wb/4,hb);
        g.setColor(Color.BLUE);
        g.drawString("視点角度",10,hb/3);
        g.drawString("(水平面内)",10,hb*2/3);
        g.drawString("α = "+alpha,10,hb-5);
        g.drawString("俯角",wb/4+10,hb/2);
        g.drawString("β = "+beta,wb/4+10,hb-5);
        g.drawString("Zoom",wb*2/4+10,hb/2);
        g.drawString("sf = "+df.format(sf),wb*2/4+10,hb-5);
        g.drawString("表示速度",wb*3/4+10,hb/2);
        g.drawString("speed = "+(1000/slp),wb*3/4+10,hb-5);  //1000msec = 1sec の基本刻み度
    }

    /*------------------------------------------------
        paintP22
    ------------------------------------------------*/
    public void paintP22(Graphics g)
    {
        int[] q2 = new int[2];

	//------ draw surface -----
        drawFsurf(g);
        drawFsurf_mesh(g);
        // Cave and demo redraw the patch borders after the fill so they stay on top.
        if (isurfType > 0) drawFsurf(g);  //もう一度表示してちょっとラインを強調

        //--- trace trajectory ---
        for (int i = 0; i < iq; i++) {
		// Magenta segments join consecutive trace points, and every fifth point gets a red mark.
		qs2 = convGtoS2(qall[i]);  //２次元座標表示用に変換

            //--- line ---
            g.setColor(Color.MAGENTA);
            if (i > 0) g.drawLine(q2[0],q2[1],qs2[0],qs2[1]);

            //--- points ---
            g.setColor(Color.RED);
            if (i % 5 == 0) g.drawRect(qs2[0]-1,qs2[1]-1,2,2); 

            for (int k = 0; k < 2; k++) q2[k] = qs2[k];  //ひとつ前の値を残す
        }

        //--- draw hole（楕円） ---
        if (isurfType == 0){
            // A circle on z = 0 seen at tilt beta keeps its horizontal radius and has its vertical
            // one scaled by sin(beta): rh 20, sf 1 and beta 35 give 20 and 11 px. The hole is
            // drawn only in the standard game.
            int qb = (int)(rh*sf);  //半径の方
            int qc = (int)(qb*Math.sin(beta*Math.PI/180.));
            g.setColor(Color.WHITE);  
            g.fillOval(qhs2[0]-qb,qhs2[1]-qc, 2*qb,2*qc);
            g.setColor(Color.RED);  
            g.drawOval(qhs2[0]-qb,qhs2[1]-qc, 2*qb,2*qc);
        }
        
        //--- draw hitting center ---
        g.setColor(Color.RED);

        // Start point as an outline, current ball filled on top.
        qs2 = convGtoS2(q0);
        g.drawOval(qs2[0]-rb,qs2[1]-rb, 2*rb,2*rb);
        qs2 = convGtoS2(q);
        g.fillOval(qs2[0]-rb,qs2[1]-rb, 2*rb,2*rb);

        // The aim mark appears once a speed is set, at the cached qas2.
        if (vel0 > 0){
            g.setColor(Color.BLACK);
            g.drawRect(qas2[0]-1,qas2[1]-1,2,2);  //打球方向初期値設定ポイント
        }
    }

    /*--------------------------------
        resetView
    --------------------------------*/
    public void resetView()
    {
        // Restores the default view and delay, then rebuilds the basis and the cached screen
        // points the way the wheel handlers do.
        alpha = -45; beta = 35;
        sf = 1.0; slp = 20;
        setSC2();  //Screen Csys ２次元表示用座標変換（from 3 dimension）
        qs2 = convGtoS2(q);  //再スクリーン座標変換
        qhs2 = convGtoS2(qh);
        qas2 = convGtoS2(qa);
        repaint();
    }

    /*-------------------------------------------
        run : (by hit[btnHit])
    -------------------------------------------*/
    public void run()
    {
        System.out.println("+++ run() +++");
        // Demo mode only animates the view.
        if (isurfType == 2){
            run2();
            return;
        }

        // The start point q0 = (0, −h/2 + dy) coincides with grid point (MM/2, 0), since dx + (w −
        // 2dx)·5/10 − w/2 is 0 for any integer w, so the first step uses that patch at parameter
        // (0, 0).
        int ix = MM/2, iy = 0;
        double fx = 0, fy = 0;
        double fu[] = new double[3];
        double fv[] = new double[3];
        double fuv[] = new double[3];
        double vel[] = new double[3];
        double pa;
        double dbu0,dbu1,dbu2,dbu3,dbv0,dbv1,dbv2,dbv3;
     
        //--- 打球の速度ベクトル（xy成分） ---
        pa = ang*Math.PI/180.;
        // The launch velocity is horizontal; vel[2] is set on the first step.
        vel[0] = vel0*Math.cos(pa);
        vel[1] = vel0*Math.sin(pa);

        //--- BezierパッチのX，Y座標域を定義 ---
        double xmin = qxyz[0][0][0];
        // x is linear in u and y in v, so each patch spans stepU by stepV; a 760 px panel gives
        // (370 − (−370))/10 = 74.
        double xmax = qxyz[MM][0][0];
        double stepU = (xmax-xmin)/MM;  //Pch一個のX方向長さ
        double ymin = qxyz[0][0][1];
        double ymax = qxyz[0][NN][1];
        double stepV = (ymax-ymin)/NN;  //pach一個のY方向長さ

        // The trace restarts at the current point; iq counts stored rows.
        iq = 1;
        for (int i = 0; i < 3; i++) qall[0][i] = q[i];

        //---Bezier rendering ---
	  score0++;
        success = 0;
        // Each pass sleeps slp ms, and the ball moves only while runFlag is 1, so a pause (2)
        // keeps sleeping and 0 ends the loop. The first sleep also leaves hit time to raise
        // runFlag from 0.
        do{
            try{Thread.sleep(slp);} catch(InterruptedException e) {};

            //--- calc dz/du = fu,dz/dv = fv of paramater (via Bezier surface) ---
            if ( runFlag == 1 ) {
                // fu = ∂S/∂u at (fx, fy): the u weights are the derivatives of the cubic Bernstein
                // basis and the v weights the basis itself; fv below swaps the roles.
                dbu0 = -3*(1-fx)*(1-fx);
                dbu1 = -6*(1-fx)*fx + 3*(1-fx)*(1-fx);
                dbu2 = -3*fx*fx + 6*(1-fx)*fx;
                dbu3 = 3*fx*fx;
                dbv0 = 1.*(1-fy)*(1-fy)*(1-fy);
                dbv1 = 3*(1-fy)*(1-fy)*fy;
                dbv2 = 3*(1-fy)*fy*fy;
                dbv3 = 1.*fy*fy*fy;
                for (int i = 0; i < 3; i++) {
                    fu[i] = dbu0*(q00[ix][iy][i]*dbv0+q01[ix][iy][i]*dbv1+q02[ix][iy][i]*dbv2+q03[ix][iy][i]*dbv3)
                          + dbu1*(q10[ix][iy][i]*dbv0+q11[ix][iy][i]*dbv1+q12[ix][iy][i]*dbv2+q13[ix][iy][i]*dbv3)
                          + dbu2*(q20[ix][iy][i]*dbv0+q21[ix][iy][i]*dbv1+q22[ix][iy][i]*dbv2+q23[ix][iy][i]*dbv3)  
                          + dbu3*(q30[ix][iy][i]*dbv0+q31[ix][iy][i]*dbv1+q32[ix][iy][i]*dbv2+q33[ix][iy][i]*dbv3);
                }
                dbu0 = 1.*(1-fx)*(1-fx)*(1-fx);
                dbu1 = 3*(1-fx)*(1-fx)*fx;
                dbu2 = 3*(1-fx)*fx*fx;
                dbu3 = 1.*fx*fx*fx;
                dbv0 = -3*(1-fy)*(1-fy);
                dbv1 = -6*(1-fy)*fy + 3*(1-fy)*(1-fy);
                dbv2 = -3*fy*fy + 6*(1-fy)*fy;
                dbv3 = 3*fy*fy;
                for (int i = 0; i < 3; i++) {
                    fv[i] = dbu0*(q00[ix][iy][i]*dbv0+q01[ix][iy][i]*dbv1+q02[ix][iy][i]*dbv2+q03[ix][iy][i]*dbv3)
                          + dbu1*(q10[ix][iy][i]*dbv0+q11[ix][iy][i]*dbv1+q12[ix][iy][i]*dbv2+q13[ix][iy][i]*dbv3)
                          + dbu2*(q20[ix][iy][i]*dbv0+q21[ix][iy][i]*dbv1+q22[ix][iy][i]*dbv2+q23[ix][iy][i]*dbv3)  
                          + dbu3*(q30[ix][iy][i]*dbv0+q31[ix][iy][i]*dbv1+q32[ix][iy][i]*dbv2+q33[ix][iy][i]*dbv3);
                }

                //--- acceralation ---
                fuv = vepd(fu,fv);  //面の法線ベクトル
                // fuv = fu × fv; since fu has no y part and fv no x part, its z is the product of
                // the patch's x and y rates, positive on any panel larger than the margins, so the
                // normal points up and the division by fuv[2] below has a positive divisor.
                vnrm(fuv);
                // elv is the normal's elevation, so cos(elv) equals the sine of the slope angle;
                // the normal's horizontal part, and so azm, points downhill.
                double azm = Math.atan2(fuv[1],fuv[0]);  //法線の水平方向角度
                double elv = Math.asin(fuv[2]);  //法線の垂直方向角度

                // fs = n × (−sin azm, cos azm, 0) has horizontal part −sin(elv)·(cos azm, sin
                // azm), pointing uphill, so subtracting GG·cos(elv)·fs adds GG·sinθ·cosθ downhill
                // per time unit, θ being the slope. A 30° slope gives 0.098 × 0.433 ≈ 0.042, about
                // 0.085 per step at delta 2.
                double[] fs = vepd(fuv,new double[]{-Math.sin(azm),Math.cos(azm),0});
                vel[0] += -GG*Math.cos(elv)*fs[0]*delta;  //斜面に沿った加速度
                // Positions use the already updated velocity, moving by delta per pass.
                q[0] += vel[0]*delta;
                vel[1] += -GG*Math.cos(elv)*fs[1]*delta;  //Gは斜面と反対向きに加速（-）
                q[1] += vel[1]*delta;
                // vz comes from n·vel = 0, so the velocity lies in the tangent plane; it feeds
                // vel1 and the speed rescale below.
                vel[2] = -(vel[0]*fuv[0]+vel[1]*fuv[1])/fuv[2];  //速度を接平面上に置く
                vel1 = Math.sqrt(vel[0] * vel[0] + vel[1] * vel[1] + vel[2] * vel[2]);

                //--- save trace points ---
                for (int i = 0; i < 3; i++) qall[iq][i] = q[i]; iq++;
                // The z just stored is provisional and is replaced once the surface height at the
                // new x, y is known. The 5000th stored point ends the shot with message 3 and a
                // Clear.
                if (iq == NQ){
                    repaint();
                    outMessage(3);
                    hit(0);
                    return;  //run()から出る
                }

                //--- hole determination ---
                if (isurfType == 0){
                    // Hole-in when the new point is within rh of the centre, or, tested only if it
                    // is not, when the step from the previous point crosses the circle; q and the
                    // stored point then move to the chord midpoint.
                    if ((q[0]-qh[0])*(q[0]-qh[0])+(q[1]-qh[1])*(q[1]-qh[1]) < rh*rh ||
                         checkHoleIn(q,qall[iq-2],qall[iq-1])){
                        success = 1;
                    }
                }

                //--- check running here ---
                if (success == 0 && ((q[0] < xmin || q[0] > xmax || q[1] < ymin || q[1] > ymax))){
                    // Reached only when the ball left the field without a hole-in; a holed ball
                    // past the edge still scores.
                    repaint();
                    outMessage(1);
                    hit(0);
                    return;  //run()から出る
                }
    
                //--- find the x ,y from x0,y0 ---
                ix = Math.min((int)((q[0]-xmin)/stepU), MM-1);  //ブロック番号（場外で穴に入った点は端のブロック）
                fx = (q[0]-xmin-ix*stepU)/stepU;  //ブロック内でのx相対値（０から１の間）
                iy = Math.min((int)((q[1]-ymin)/stepV), NN-1);  //ブロック番号
                fy = (q[1]-ymin-iy*stepV)/stepV;  //ブロック内でのy相対値（０から１の間）
    
                //--- recalc z as a Bezier surface at (x,y) x,y:実際の値を代入 ---
                dbu0 = 1.*(1-fx)*(1-fx)*(1-fx);
                dbu1 = 3*(1-fx)*(1-fx)*fx;
                dbu2 = 3*(1-fx)*fx*fx;
                dbu3 = 1.*fx*fx*fx;
                dbv0 = 1.*(1-fy)*(1-fy)*(1-fy);
                dbv1 = 3*(1-fy)*(1-fy)*fy;
                dbv2 = 3*(1-fy)*fy*fy;
                dbv3 = 1.*fy*fy*fy;

                // Surface height at (fx, fy): each row of control z values is blended along v
                // (z0..z3), then those rows are blended along u.
                double z0 = q00[ix][iy][2]*dbv0+q01[ix][iy][2]*dbv1+q02[ix][iy][2]*dbv2+q03[ix][iy][2]*dbv3;
                double z1 = q10[ix][iy][2]*dbv0+q11[ix][iy][2]*dbv1+q12[ix][iy][2]*dbv2+q13[ix][iy][2]*dbv3;
                double z2 = q20[ix][iy][2]*dbv0+q21[ix][iy][2]*dbv1+q22[ix][iy][2]*dbv2+q23[ix][iy][2]*dbv3;
                double z3 = q30[ix][iy][2]*dbv0+q31[ix][iy][2]*dbv1+q32[ix][iy][2]*dbv2+q33[ix][iy][2]*dbv3;
                q[2] = dbu0*z0 + dbu1*z1 + dbu2*z2 + dbu3*z3;

                // Replaces the provisional z of the point just stored.
                qall[iq-1][2] = q[2];
    
                //--- recalc vel1 by z ---
                if (velAdjust == 1){
                    // Energy balance from height 0: speed² = vel0² − 2·GG·z. Example vel0 3, z 20:
                    // 9 − 3.92 = 5.08, speed ≈ 2.25; at z ≥ vel0²/(2·GG), about 45.9 here, the
                    // speed becomes 0.
                    double s1 = vel0*vel0-2*GG*q[2];
                    if (s1 > 0)
                        vel1 = Math.sqrt(s1);
                    else
                        vel1 = 0;
    
                    // Keeps the direction and sets the length to vel1; vnrm leaves a zero vector
                    // at zero, so the next step starts from gravity alone.
                    vnrm(vel);
                    for (int i = 0; i < 3; i++) vel[i] = vel[i] * vel1;
                }

                repaint();

                // The hole result is shown after the repaint, so the last position is drawn before
                // the dialog opens.
                if (success == 1){
                    outMessage(0);
                    hit(0);
                    return;  //run()から出る
                }

            }
        }while(runFlag != 0);
    }
     
    /*-----------------------------------------
        run2: for Demo (isurfType = 2)
    -----------------------------------------*/
    public void run2(){
        // Every phase below counts only steps taken while runFlag is 1, so a pause holds the
        // script and 0 ends it. Over the run alpha swings +100° and back, beta +30° and back, and
        // sf +2 and back; slp stays 100 until resetView.
        slp = 100;
        asleep(slp);  //hit()がrunFlagをセットするのを待つ
        cb1.setSelectedIndex(2);  //paintMode_settingイベントが連動起動する

        for(int i = 0; i < 50; ){ if (runFlag == 1){ alpha = alpha + 2; setSC2(); repaint(); asleep(slp); i++; }  if (runFlag == 0) return; }  //run2()から出る
        for(int i = 0; i < 50; ){ if (runFlag == 1){ alpha = alpha - 2; setSC2(); repaint(); asleep(slp); i++; }  if (runFlag == 0) return; }  //run2()から出る
        // Each phase uses a different paint mode: filled without lines here, net only after the
        // zoom switch.
        cb1.setSelectedIndex(3);  //paintMode_settingイベントが連動起動する

        for(int i = 0; i < 30; ){ if (runFlag == 1){ beta = beta + 1; setSC2(); repaint(); asleep(slp); i++; }  if (runFlag == 0) return; }  //run2()から出る
        for(int i = 0; i < 15; ){ if (runFlag == 1){ beta = beta - 2; setSC2(); repaint(); asleep(slp); i++; }  if (runFlag == 0) return; }  //run2()から出る
        cb1.setSelectedIndex(0);  //paintMode_settingイベントが連動起動する

        for(int i = 0; i < 20; ){ if (runFlag == 1){ sf = sf + 0.1; setSC2(); repaint(); asleep(slp); i++; }  if (runFlag == 0) return; }  //run2()から出る
        for(int i = 0; i < 10; ){ if (runFlag == 1){ sf = sf - 0.2; setSC2(); repaint(); asleep(slp); i++; }  if (runFlag == 0) return; }  //run2()から出る

        // retry keeps its earlier value, so hit(0) may pick a new hole and field as after any
        // shot.
        outMessage(4);
        hit(0);
    }

    /*-----------------------------------------
        asleep
    -----------------------------------------*/
    public void asleep(int t){
        // An interrupt just ends the sleep early.
        try{Thread.sleep(t);} catch(InterruptedException e) {};
    }

    /*-----------------------------------------------------
        setBF1, setBF2 : Labelの枠設定
    -----------------------------------------------------*/ 
    public void setBF1(JLabel p){
        p.setBorder(BorderFactory.createLineBorder( Color.GREEN, 1 ));
        p.setForeground( Color.BLUE);
    }
    /**
     * Unlike setBF1, this leaves the text colour unchanged.
     */
    public void setBF2(JLabel p){
        p.setBorder(BorderFactory.createLineBorder( Color.GREEN, 1 ));
    }

    public void setEnable(boolean b){
        btnField.setEnabled(b);
        btnHole.setEnabled(b);
    }

    /*----------------------------------------------------
        setField（Field設定）
    -----------------------------------------------------*/
    public void setField()
    {
        // Rebuilds the field in dependency order: view basis, grid x and y, the hole (which needs
        // the grid extents and also resets the ball), heights (setMandV0 needs the hole cell),
        // tangent control points, patch nets, then colours.
        double[] d = new double[3];

        setSC2();  //Screen Csys ２次元表示用座標変換（from 3 dimension）

        //--- BezierパッチのX-Y座標設定 ---
        for (int i = 0; i <= MM; i++) {
            for (int j = 0; j <= NN; j++) {
                // Integer arithmetic: a 760×500 panel gives x −370..370 in steps of 74 and y
                // −240..240 in steps of 60, and truncation can make steps differ by one on other
                // sizes. z is reset so no old heights remain.
                qxyz[i][j][0] = dx + (w-2*dx)*i/MM - w/2;
                qxyz[i][j][1] = dy + (h-2*dy)*j/NN - h/2;
                qxyz[i][j][2] = 0;
            }
        }

        //--- 穴の位置設定 ---
        setHole();

        //--- Z値の設定（山谷の設定）---
        if (isurfType == 0)
            setMandV0();   //通常フィルド用
        else
            setMandV1();   //Cave Demo用

        //--- calc vx,vy ---
        for (int i = 0; i <= NN; i++) {
            // Tangents along x: an interior point uses (next − previous)/2, with each control
            // point a third of that away, hence d/6, and end points use the one-sided difference
            // over 3. Example z 0, 20, 0 along a row: the middle tangent is flat, and the left
            // end's qu1 gets z 20/3 ≈ 6.67. Indices are swapped here: i is the row (y), j the
            // column (x).
            for (int j = 0; j <= MM; j++) {
                if (j == 0) {
                    for (int k = 0; k < 3; k++){
                        d[k] = qxyz[j+1][i][k] - qxyz[j][i][k];
                        qu1[j][i][k] = qxyz[j][i][k] + d[k]/3.;
                    }
                }else if (j < MM){
                    for (int k = 0; k < 3; k++){
                        d[k] = qxyz[j+1][i][k] - qxyz[j-1][i][k];
                        qu2[j-1][i][k] = qxyz[j][i][k] -  d[k]/6.;
                        qu1[j][i][k] = qxyz[j][i][k] +  d[k]/6.;
                    }
                }else{
                    for (int k = 0; k < 3; k++){
                        d[k] = qxyz[j][i][k] - qxyz[j-1][i][k];
                        qu2[j-1][i][k] = qxyz[j][i][k] - d[k]/3.;
                    }
                }
            }
        }

        // Same construction along y for qv1 and qv2.
        for (int i = 0; i <= MM; i++) {
            for (int j = 0; j <= NN; j++) {
                if (j == 0) {
                    for (int k = 0; k < 3; k++){
                        d[k] = qxyz[i][j+1][k] - qxyz[i][j][k];
                        qv1[i][j][k] = qxyz[i][j][k] + d[k]/3.;
                    }
                }else if (j < NN){
                    for (int k = 0; k < 3; k++){
                        d[k] = qxyz[i][j+1][k] - qxyz[i][j-1][k];
                        qv2[i][j-1][k] = qxyz[i][j][k] -  d[k]/6.;
                        qv1[i][j][k] = qxyz[i][j][k] +  d[k]/6.;
                    }
                }else{
                    for (int k = 0; k < 3; k++){
                        d[k] = qxyz[i][j][k] - qxyz[i][j-1][k];
                        qv2[i][j-1][k] = qxyz[i][j][k] - d[k]/3.;
                    }
                }
            }
        }

        //--- q00 to q33の設定 ---
        for (int i = 0; i < MM; i++) {
            // Corners and edge control points come from the grid and the tangents; each inner
            // point is its edge neighbour shifted by the adjacent edge offset, e.g. q11 = q10 +
            // (q01 − q00), so q00 z 0, q10 z 2 and q01 z 3 give q11 z 5.
            for (int j = 0; j < NN; j++) {
                for (int k = 0; k < 3; k++) {
                    q00[i][j][k] = qxyz[i][j][k];
                    q01[i][j][k] = qv1[i][j][k];
                    q02[i][j][k] = qv2[i][j][k];
                    q03[i][j][k] = qxyz[i][j+1][k];
                    q10[i][j][k] = qu1[i][j][k];
                    q11[i][j][k] = qu1[i][j][k] + (q01[i][j][k] - q00[i][j][k]);
                    q12[i][j][k] = qu1[i][j+1][k] - (q03[i][j][k] - q02[i][j][k]);
                    q13[i][j][k] = qu1[i][j+1][k];
                    q30[i][j][k] = qxyz[i+1][j][k];
                    q31[i][j][k] = qv1[i+1][j][k];
                    q32[i][j][k] = qv2[i+1][j][k];
                    q33[i][j][k] = qxyz[i+1][j+1][k];
                    q20[i][j][k] = qu2[i][j][k];
                    q21[i][j][k] = qu2[i][j][k] + (q31[i][j][k] - q30[i][j][k]);
                    q22[i][j][k] = qu2[i][j+1][k] - (q33[i][j][k] - q32[i][j][k]);
                    q23[i][j][k] = qu2[i][j+1][k];
                }
            }
        }

        //--- make colors according to height (z) ---
        if (paintMode > 0) setFieldColor();

        startFlag = 1;  //初期設定済み
        repaint();
    }

    /*---------------------------------------------
        setFieldColor
    ----------------------------------------------*/
    public void setFieldColor(){
        // Samples each patch on an (nd+1)² grid into qdiv, then stores in qmc either cell centres
        // (mode 1, the mean of four corners, for the dots) or the samples themselves. Each stored
        // cell then gets a colour from its height.
        double ss,dbu0,dbu1,dbu2,dbu3,dbv0,dbv1,dbv2,dbv3;
        double[][][] qdiv = new double[this.nd+1][this.nd+1][3];
        double hh = high0+high1;  //色付けの高さ幅

        // hh is the height that maps to full colour: 30 normally, 30 × MM/2 = 150 for cave and
        // demo.
        if (isurfType > 0) hh = hh*(MM/2);  //Cave/Demo用に高さ幅を広げる

        for (int i = 0; i < MM; i++) {
             for (int j = 0; j < NN; j++){
                 //--- 各メッシュ内を細分化して座標設定計算 ---

                 for (int k = 0; k <= this.nd; k++) {
                     ss = k*1.0/this.nd;
                     dbu0 = (1.-ss)*(1.-ss)*(1.-ss);
                     dbu1 = 3*(1.-ss)*(1.-ss)*ss;
                     dbu2 = 3*(1.-ss)*ss*ss;
                     dbu3 = 1.*ss*ss*ss;

                     for (int l = 0; l <= this.nd; l++) {
                         ss = l*1.0/this.nd;
                         dbv0 = (1.-ss)*(1.-ss)*(1.-ss);
                         dbv1 = 3*(1.-ss)*(1.-ss)*ss;
                         dbv2 = 3*(1.-ss)*ss*ss;
                         dbv3 = 1.*ss*ss*ss;

                         for (int n = 0; n < 3; n++) {
                             qdiv[k][l][n] = dbu0*(q00[i][j][n]*dbv0+q01[i][j][n]*dbv1+q02[i][j][n]*dbv2+q03[i][j][n]*dbv3)
                                           + dbu1*(q10[i][j][n]*dbv0+q11[i][j][n]*dbv1+q12[i][j][n]*dbv2+q13[i][j][n]*dbv3)
                                           + dbu2*(q20[i][j][n]*dbv0+q21[i][j][n]*dbv1+q22[i][j][n]*dbv2+q23[i][j][n]*dbv3)
                                           + dbu3*(q30[i][j][n]*dbv0+q31[i][j][n]*dbv1+q32[i][j][n]*dbv2+q33[i][j][n]*dbv3);
                         }
                     }
                 }

                 // Modes 2 and 3 also store the far row and column as quad corners; adjacent
                 // patches share edge control points, so the next patch overwrites those entries
                 // with equal values.
                 int nd = this.nd; if (paintMode == 2 || paintMode == 3) nd = this.nd+1; //面塗り用に端の点まで設定

                 for (int k = 0; k < nd; k++) {
                     for (int l = 0; l < nd; l++) {
                         for (int n = 0; n < 3; n++) {
                             if (paintMode == 1){
                                 qmc[i*this.nd+k][j*this.nd+l][n] = (qdiv[k][l][n]+qdiv[k+1][l][n]+qdiv[k+1][l+1][n]+qdiv[k][l+1][n])/4.;
                             }else{
                                 qmc[i*this.nd+k][j*this.nd+l][n] = qdiv[k][l][n];
                             }
                         }

                         //--- convert height to RGB color ---
                         double z = qmc[i*this.nd+k][j*this.nd+l][2];
                         int r,g,b;
                         // Below 0 the colour runs from green to blue, above 0 from green to red.
                         // Example hh 30: z 15 gives (127, 127, 0), z −30 gives (0, 0, 255);
                         // values past ±hh are clamped to 0..255.
                         if (z < 0){
                             r = 0; g = (int)(255*(hh+z)/hh);  b = (int)(-255*z/hh); 
                         }
                         else{
                             r = (int)(255*z/hh); g = (int)(255*(hh-z)/hh); b = 0;
                         }
                         if (r < 0) r = 0;  if (r > 255) r = 255;
                         if (g < 0) g = 0;  if (g > 255) g = 255;
                         if (b < 0) b = 0;  if (b > 255) b = 255;

                         // Entries at k or l = nd have no cell of their own in col, which ends at
                         // MM·nd by NN·nd; their colour comes from the next patch.
                         if (k < this.nd && l < this.nd)  //最後に余計なデータが入るのを押える
                             col[i*this.nd+k][j*this.nd+l] = r<<16 | g<<8 | b;
                     }
                 }
             }
        }
    }

    /*-----------------------------------------------------
        setHole 
    -----------------------------------------------------*/ 
    public void setHole(){
        System.out.println("+++ setHole() +++");
        double pr1,pr2,pmm,pnn;
        // Reseeds from the clock on every call.
        rand.setSeed((new Date()).getTime());

        int sizem = 2;  //穴を置く端からのメッシュ数
        if (isurfType == 1) sizem = 1;  //Caveの場合は穴位置自由度が低く

        while(true){
            // Accepts only the first or last sizem columns: with MM 10 and sizem 2 that is 0, 1, 8
            // or 9, and cave mode allows 0 or 9.
            iuh = rand.nextInt(MM);  //左右の端寄りのメッシュを選ぶ
            if (!(iuh > sizem-1 && iuh < MM-sizem)) break;
        }
        // Rows from sizem up: 2..7 normally, 1..7 in cave mode.
        while(true){ivh = rand.nextInt(NN); if (ivh >= sizem) break;}  //出発点側の端は避ける

        //--- on the mesh ---
        pr1 = qxyz[0][0][0];
        pr2 = qxyz[MM][0][0];
        pmm = (pr2-pr1)/MM;
        pr1 = qxyz[0][0][1];
        pr2 = qxyz[0][NN][1];
        pnn = (pr2-pr1)/NN;

        // The hole lands uniformly inside cell (iuh, ivh).
        double pr01 = rand.nextDouble();  //ランダムポジションに

        double pr02 = rand.nextDouble(); 
        qh[0] = qxyz[0][0][0] + iuh*pmm + pr01*pmm;
        qh[1] = qxyz[0][0][1] + ivh*pnn + pr02*pnn;
        qh[2] = 0.0;

        qhs2 = convGtoS2(qh);  //穴のポジションを決める
        // Also returns the ball to the start and clears vel0 and the trace.
        setInit();
    }

    /*-----------------------------------------------------
        setInit（打球点の設定）
    -----------------------------------------------------*/
    public void setInit()
    {
        // Clears speed and trace and puts the ball on q0, which lies at grid point (MM/2, 0).
        vel0 = 0.0;
        iq = 0;
        q0[0] = 0.0; q0[1] = -(h/2) + dy;
        q0[2] = 0.0;
        for (int i = 0; i < 3; i++)  q[i] = q0[i];

    }

    /*-----------------------------------------------------
        setMandV0 : (for normal field)
    -----------------------------------------------------*/ 
    public void setMandV0(){
        // Sets nmv distinct grid heights alternating up and down, avoiding the hole cell's corners
        // and the start point; all other heights stay 0 from setField.
        int kk,kv;
        int[][] mv2 = new int[MM+1][NN+1];

        //--- 穴の4メッシュ上は避ける ---
        mv2[iuh][ivh] = 1;
        mv2[iuh+1][ivh] = 1;
        mv2[iuh+1][ivh+1] = 1;
        mv2[iuh][ivh+1] = 1;

        rand.setSeed((new Date()).getTime());
        // tfNmv must hold an integer; parseInt throws otherwise.
        nmv = Integer.parseInt(tfNmv.getText());
        if (nmv < 1) nmv = 1;
        if (nmv > MM*NN) nmv = MM*NN;
        tfNmv.setText(""+nmv);

        for (int i = 0; i < nmv; i++) {
            do{
                // One draw over all 99 grid points, split into column kv and row kk: 57 gives
                // column 2, row 5. At most 80 are raised and 5 reserved points are distinct, so a
                // free point always exists.
                kk = rand.nextInt((MM+1)*(NN+1));
                kv = kk % (MM+1); kk = kk / (MM+1);
            } while(mv2[kv][kk] == 1 || (kv == MM/2 && kk == 0));  //初期出発点は避ける

            double d = 1;
            if (i % 2 == 1) d = -1.;  //奇数はマイナス方向
            // Magnitude in [10, 30): with nmv 10, five peaks and five pits.
            qxyz[kv][kk][2] = d * (high0 + high1*rand.nextDouble());
            mv2[kv][kk] = 1;
        }
    }

    /*-----------------------------------------------------
        setMandV1 : (for Cave/Demo)
    -----------------------------------------------------*/ 
    public void setMandV1(){
        // Builds a bowl: each grid point's level is its index distance to the nearest border, the
        // border gets level −2, and the height is −(high0 + high1·r)·level with r in [0, 1). The
        // border rises and the middle sinks; demo flips the sign.
        int i0,j0;

        rand.setSeed((new Date()).getTime());

        for (int i = 0; i < (MM+1)*(NN+1); i++) {

            i0 = i % (MM+1); if (i0 == 0 || i0 == MM) i0= -2 ; else i0 = Math.min(i0,MM-i0);
            j0 = i / (MM+1); if (j0 == 0 || j0 == NN) j0 = -2; else j0 = Math.min(j0,NN-j0);

            // Example column 3, row 2: levels 3 and 2 give 2, so z lies between −20 and −60; a
            // border point gets 20 to 60, and the deepest level is 4.
            i0 = Math.min(i0,j0);

            if (i % (MM+1) == MM/2 && i / (MM+1) == 0) i0 = 0;  //出発点は零とする

            double sgn = -1;
            if (isurfType == 2) sgn = 1;  //<<<デモ用の山谷の向きは逆にする>>>
            qxyz[i % (MM+1)][i / (MM+1)][2] = sgn*(high0*i0 + high1*i0*rand.nextDouble());

        }
    }

    /*-----------------------------------------------------
        setPaintMode : paint指示入力 (リスナー)
    -----------------------------------------------------*/ 
    public void setPaintMode(){
        int pm = cb1.getSelectedIndex();
        // An index below 4 becomes the new paintMode and recolours; index 4 does nothing.
        if (pm < 4){
            paintMode = pm;
            if (paintMode > 0) setFieldColor();
            System.out.println("paintMode = "+paintMode);
            repaint();
        }else if (pm == 5){
            // The reply is one letter plus a number: n sets nd (clamped 1..10) and rebuilds, t
            // sets isurfType and rebuilds, v sets velAdjust, m sets vel0max. A number that fails
            // to parse throws, and a cancelled dialog returns null, treated as empty, which
            // matches no command.
            String pd = JOptionPane.showInputDialog(pf,"current: nd="+nd+",  isurfType="+isurfType+",  vel0max="+vel0max+",  velAdjust="+velAdjust+"\n"+"------------------------\n"+"n1-10: nd (# of div. of patch)\n"+"t0-2 : isurfType (0 = normal, 1 = cave, 2 = demo)\n"+"v0-1 : velAdjust (0 = No, 1 = Yes)\n"+"mxxx : vel0max (m+数値)\n","option parameter",JOptionPane.QUESTION_MESSAGE);

            if (pd == null) pd = "";

            if (pd.startsWith("N") || pd.startsWith("n")){
            nd = Integer.parseInt(pd.substring(1));
            if (nd < 1) nd = 1;
            if (nd > 10) nd = 10;  //qmc, colの配列サイズの上限
            System.out.println("set nd = "+nd);
                setField();
                repaint();
            }
            if (pd.startsWith("T") || pd.startsWith("t")){
                isurfType = Integer.parseInt(pd.substring(1));
                setField();
                repaint();
            }
            if (pd.startsWith("V") || pd.startsWith("v")){
                velAdjust = Integer.parseInt(pd.substring(1));
                repaint();
            }
            if (pd.startsWith("M") || pd.startsWith("m")){
                vel0max = Double.parseDouble(pd.substring(1));
                setToolTip();  //Toolをセット
                repaint();
            }
            // Moves the selection back to the current mode, which fires this method again through
            // the index-below-4 branch.
            cb1.setSelectedIndex(paintMode);
        }
    }

    /*------------------------------
        setSC2（Screen Csys ２次元表示用座標変換（from 3 dimension））
    ------------------------------*/
    public void setSC2()
    {
        double pa,pb;
        pa = alpha*Math.PI/180.;
        pb = beta*Math.PI/180.;

        // ex is horizontal and perpendicular to azimuth alpha, and ey = ez × ex = (−sinβ·cosα,
        // −sinβ·sinα, cosβ) is the screen's up direction; all three are orthonormal, so convGtoS2
        // is an orthographic projection. The default α −45° gives ex ≈ (0.707, 0.707, 0).
        double csa = Math.cos(pa);  double sna = Math.sin(pa);
        double csb = Math.cos(pb);  double snb = Math.sin(pb);

        //--- 画面上の２次元ベクトル ---
        ex[0] = -sna;  ex[1] = csa;  ex[2] = 0.0; //カメラ画面座標（正規直交基底）
        ez[0] = csb * csa;  ez[1] = csb*sna;  ez[2] = snb;
        ey = vepd(ez,ex);
    }

    /*-----------------------------------------------------
        setToolTip : Toolをセット
    -----------------------------------------------------*/ 
    public void setToolTip(){
        // The speed label shows the current vel0max and the hill-count label the range 1..MM*NN.
        labVel.setToolTipText("最大："+vel0max);
        cb1.setToolTipText("Fieldのpaint方法");
        labNmvh.setToolTipText("1～"+MM*NN+"の範囲で指定");
        btnReset.setToolTipText("視点角度、俯角、Zoom、表示速度を初期状態に戻す");

    }

    /*---------------------------------------------
        vepd（ベクトル外積）
    ----------------------------------------------*/
    public double[] vepd(double[] a, double[] b)
    {
        // Cross product a × b in a new array; neither argument changes.
        double[] ret = new double[3];

            ret[0] = a[1]*b[2]-a[2]*b[1];
            ret[1] = a[2]*b[0]-a[0]*b[2];
            ret[2] = a[0]*b[1]-a[1]*b[0];

        return ret;
    }

    /*---------------------------------------------
        vipd（ベクトル内積）
    ----------------------------------------------*/
    public double vipd(double[] a, double[] b)
    {
        return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
    }

    /*---------------------------------------------
        vlen （ベクトル長さ）
    ----------------------------------------------*/
    public double vlen(double[] a)
    {
        return Math.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
    }

    /*---------------------------------------------
        vlen （２点間距離）
    ----------------------------------------------*/
    public double vlen(double[] a, double[] b)
    {
        return Math.sqrt((a[0]-b[0])*(a[0]-b[0]) + (a[1]-b[1])*(a[1]-b[1]) + (a[2]-b[2])*(a[2]-b[2]));
    }

    /*---------------------------------------------
        vnrm (ベクトルの正規化)
    ----------------------------------------------*/
    public double vnrm(double[] a)
    {
        // Normalizes a in place and returns its former length; a zero vector is left as is and 0
        // is returned.
        double ret = Math.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
        if (ret > 0){
            for (int i = 0; i < 3; i++) a[i] = a[i]/ret;
        }
       return ret;
    }

}
