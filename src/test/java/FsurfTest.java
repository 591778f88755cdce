/*
 * Runs Fsurf either through its static main with a mode string (golf "0", cave "1", demo "2",
 * option mode "9") or as an applet with a proxied stub, then drives it only through its Swing
 * parts and fields. start() finds the one showing frame and the Fsurf panel inside it, then waits
 * for the first paint to set startFlag before any action. Plain clicks go through invokeAndWait.
 * Clicks that open a modal JOptionPane go through invokeLater; dialog() then finds that pane among
 * the showing windows and answer() presses one of its buttons. Field shape checks read the height
 * grid qxyz directly, and close() tears everything down after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/* Fsurfをアプリ（main）やアプレットとして起動し、画面の部品を通して操作するテスト */
public class FsurfTest
{
    /**
     * Captured at class load so close() can undo tests that switch the locale, such as the German
     * one in clickOnFieldAims.
     */
    static final Locale LOCALE = Locale.getDefault();
    /**
     * Set by start() or by the applet test, and read by close(); f is the component at index 0 of
     * the frame's content pane.
     */
    JFrame frame;
    Fsurf f;

    /**
     * Runs after each test, even a failing one, so dialogs left open by a failed step do not stay
     * up; windows are disposed on the event thread.
     */
    @After
    public void close() throws Exception {
        if (f != null) f.runFlag = 0;  //ボールの運動を止める
        Locale.setDefault(LOCALE);
        edt(() -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) w.dispose();
            if (frame != null) frame.dispose();
        });
    }

    /*--- 起動と待ち合わせ ---*/
    void start(String mode) throws Exception {
        // Only this test's frame is showing, since close() disposed earlier ones, so the first
        // showing Frame is the one main just opened.
        Fsurf.main(new String[]{ mode });
        frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
        f = (Fsurf) frame.getContentPane().getComponent(0);
        firstPaint();
    }

    void firstPaint() throws Exception {  //最初のpaintがフィールドを作る（Xvfbで最初のExposeが欠けてもrepaintで促す）
        waitFor(() -> { f.repaint(); return f.startFlag == 1; });
    }

    /**
     * Polls the condition on the test thread every 20 ms and fails with AssertionError after 60
     * seconds.
     */
    static void waitFor(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Blocks until the event thread has run r, so later assertions see its effects; an action that
     * opens a modal dialog would block here until the dialog closed.
     */
    static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }
    static void later(Runnable r) { SwingUtilities.invokeLater(r); }  //モーダルダイアログを開く操作用

    /**
     * Depth-first search that puts a parent before its children; a matching container is both
     * added and searched.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) list.add(type.cast(k));
            if (k instanceof Container) list.addAll(all((Container) k, type));
        }
        return list;
    }

    /*--- 表示中のダイアログ（JOptionPane）を探す ---*/
    static JOptionPane dialog(String text) throws Exception {
        // A one-element holder, because the lambda can only use effectively final locals; with
        // several matches the last one found wins, and an empty text matches any dialog.
        JOptionPane[] found = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    for (JOptionPane op : all((JDialog) w, JOptionPane.class))
                        if (String.valueOf(op.getMessage()).contains(text)) found[0] = op;
            return found[0] != null;
        });
        Thread.sleep(200);  //表示直後のcomponentShownが値をリセットするので、それより後に答える
        // An empty task on the event thread waits until events queued before it have run.
        edt(() -> {});
        return found[0];
    }

    static void answer(JOptionPane op, int button) throws Exception {
        // The index follows all()'s order of the buttons inside the pane.
        edt(() -> all(op, JButton.class).get(button).doClick());  //0: Yes/OK, 1: No/Cancel
    }

    /**
     * Uses invokeLater because Hit may open a modal dialog (OB, Hole in, or a warning), which
     * would block edt().
     */
    void hit(String ang, String vel) {
        later(() -> { f.tfAng.setText(ang); f.tfVel.setText(vel); f.btnHit.doClick(); });
    }

    /**
     * x and y are pixel positions in p22, usually taken from convGtoS2.
     */
    void press(int x, int y) throws Exception {
        edt(() -> f.p22.dispatchEvent(new MouseEvent(f.p22, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false)));
    }

    /**
     * y is fixed at 10, so x alone chooses the target; on p12b it picks one of four equal cells
     * across wb.
     */
    void wheel(JComponent c, int x, int rotation) throws Exception {
        edt(() -> c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, 0, x, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    /*--- フィールドの形 ---*/
    static int raised(Fsurf f) {  //高さが零でない格子点の数
        // Golf starts with 10 raised points, and Field changes expect one raised point per hill.
        int n = 0;
        for (double[][] row : f.qxyz) for (double[] p : row) if (p[2] != 0) n++;
        return n;
    }

    static boolean rimAboveInside(Fsurf f) {  //出発点を除く外周が内側より高い
        // Starting from the extremes lets the first values replace them; the start point at i =
        // MM/2, j = 0 is left out of the rim.
        double rim = Double.MAX_VALUE, inside = -Double.MAX_VALUE;
        for (int i = 0; i <= f.MM; i++) for (int j = 0; j <= f.NN; j++) {
            boolean edge = i == 0 || i == f.MM || j == 0 || j == f.NN;
            if (!edge) inside = Math.max(inside, f.qxyz[i][j][2]);
            else if (!(i == f.MM/2 && j == 0)) rim = Math.min(rim, f.qxyz[i][j][2]);
        }
        // Strict, so every rim point must lie above the highest interior point.
        return rim > inside;
    }

    /*--- 1. ゴルフの起動 ---*/
    @Test
    public void golfStartBuildsField() throws Exception {
        start("0");
        assertTrue(frame.getTitle().startsWith("iSurf Golf"));
        assertEquals(10, raised(f));
        assertEquals(0.0, f.qxyz[f.MM/2][0][2], 0.0);
        // The hole must lie strictly inside the grid's x span at j = 0 and its y span at i = 0.
        assertTrue(f.qh[0] > f.qxyz[0][0][0] && f.qh[0] < f.qxyz[f.MM][0][0]);
        assertTrue(f.qh[1] > f.qxyz[0][0][1] && f.qh[1] < f.qxyz[0][f.NN][1]);
    }

    /*--- 2. OB ---*/
    @Test
    public void hitOutOfBoundsCountsAndMovesHole() throws Exception {
        start("0");
        double[] hole = f.qh.clone();
        // At -90 degrees the ball heads along -y, off the j = 0 edge where it starts.
        hit("-90", "5");
        // Button 1 on the OB dialog counts the stroke and moves the hole; the score reads holes
        // in, then hits.
        answer(dialog("OB ( Out of Bounds )"), 1);
        waitFor(() -> f.tfScore.getText().equals("0 / 1") && f.btnHit.getText().equals("Hit"));
        assertFalse(Arrays.equals(hole, f.qh));
    }

    /*--- 3. Hole in（Retryで穴はそのまま） ---*/
    @Test
    public void hitHoleInScoresAndRetriesSameHole() throws Exception {
        start("0");
        // Puts the hole 40 units along +y from the start, where a 90-degree hit passes over it.
        edt(() -> { f.qh[0] = f.q0[0]; f.qh[1] = f.q0[1] + 40; });
        double[] hole = f.qh.clone();
        hit("90", "5");
        answer(dialog("Hole in!"), 0);
        waitFor(() -> f.tfScore.getText().equals("1 / 1") && f.btnHit.getText().equals("Hit"));
        assertArrayEquals(hole, f.qh, 0.0);

        //--- 右端にかかる穴：場外の点で穴に入ってもHole in（平らにした場を45度に打つ） ---
        edt(() -> {
            // Zeroes the heights of all sixteen patch arrays, so the 45-degree shot crosses a
            // level field.
            for (double[][][] p : new double[][][][]{ f.q00, f.q01, f.q02, f.q03, f.q10, f.q11, f.q12, f.q13,
                    f.q20, f.q21, f.q22, f.q23, f.q30, f.q31, f.q32, f.q33 })
                for (double[][] r : p) for (double[] c : r) c[2] = 0;
        });
        hit("45", "5");
        answer(dialog("OB ( Out of Bounds )"), 0);  //Retry：場と穴はそのまま
        waitFor(() -> f.btnHit.getText().equals("Hit"));
        // The existing comment relies on iq - 1 being the last computed point, where the run
        // stopped.
        double[] out = f.qall[f.iq - 1].clone();  //右端を越えた最初の点
        // The hole's centre sits 1 unit left of the right edge, 15 above that point, so part of
        // the hole lies past the edge; the score then reads 2 / 3 because the Retry shot was
        // counted.
        edt(() -> { f.qh[0] = f.qxyz[f.MM][0][0] - 1; f.qh[1] = out[1] + 15; });
        hit("45", "5");
        answer(dialog("Hole in!"), 0);
        waitFor(() -> f.tfScore.getText().equals("2 / 3") && f.btnHit.getText().equals("Hit"));
    }

    /*--- 4. 運動中の一時停止、再開、中止 ---*/
    @Test
    public void hitPausesResumesAndClearStops() throws Exception {
        start("0");
        hit("90", "1");
        // More than 3 computed points means the ball is moving, and during motion Field and Hole
        // are disabled.
        waitFor(() -> f.iq > 3);
        assertFalse(f.btnField.isEnabled() || f.btnHole.isEnabled());
        edt(() -> f.btnHit.doClick());
        assertEquals("restart", f.btnHit.getText());
        // The first 100 ms lets a step in progress finish; iq then must not change over the next
        // 300 ms.
        Thread.sleep(100);
        int iq = f.iq;
        Thread.sleep(300);
        assertEquals(iq, f.iq);
        edt(() -> f.btnHit.doClick());
        assertEquals("一時停止", f.btnHit.getText());
        waitFor(() -> f.iq > iq);
        // Clear stops motion at once: runFlag is 0 and the button reads Hit again.
        edt(() -> f.btnClear.doClick());
        assertEquals(0, f.runFlag);
        assertEquals("Hit", f.btnHit.getText());
    }

    /*--- 5. クリックで打球方向と速度 ---*/
    @Test
    public void clickOnFieldAims() throws Exception {
        // The fields are still read with Double.parseDouble, so they must hold a dot, not a comma,
        // under this locale.
        Locale.setDefault(Locale.GERMANY);  //小数点がコンマのロケール
        start("0");
        // Aiming 100 units along both x and y gives 45 degrees and speed about 1.414, one speed
        // unit per 100 units of distance.
        int[] s = f.convGtoS2(f.q0[0] + 100, f.q0[1] + 100, 0);
        press(s[0], s[1]);
        waitFor(() -> !f.tfVel.getText().equals(".000"));
        assertEquals(45.0, Double.parseDouble(f.tfAng.getText()), 1.0);
        assertEquals(Math.sqrt(2), Double.parseDouble(f.tfVel.getText()), 0.03);

        // A click 100 * (vel0max + 2) units along +y asks for more than the cap, so the speed
        // shows vel0max and the angle 90.
        int[] far = f.convGtoS2(f.q0[0], f.q0[1] + 100 * (f.vel0max + 2), 0);
        press(far[0], far[1]);
        waitFor(() -> Double.parseDouble(f.tfVel.getText()) == f.vel0max);
        assertEquals(90.0, Double.parseDouble(f.tfAng.getText()), 1.0);
        edt(() -> f.btnHit.doClick());  //表示された値で打つ
        assertEquals("一時停止", f.btnHit.getText());
    }

    /*--- 6. Field変更と山谷の数 ---*/
    @Test
    public void fieldChangeUsesNumberOfHillsWithinRange() throws Exception {
        start("0");
        // Each pair is input and expected text: 3 stays 3, 0 is raised to 1, and 500 is cut to 80,
        // with that many raised points.
        String[][] cases = { {"3", "3"}, {"0", "1"}, {"500", "80"} };
        for (String[] c : cases) {
            edt(() -> { f.tfNmv.setText(c[0]); f.btnField.doClick(); });
            assertEquals(c[1], f.tfNmv.getText());
            assertEquals(Integer.parseInt(c[1]), raised(f));
            assertEquals(0.0, f.qxyz[f.MM/2][0][2], 0.0);
        }
    }

    /*--- 7. Hole位置変更 ---*/
    @Test
    public void holeChangeKeepsHoleAtSidesAwayFromStart() throws Exception {
        start("0");
        double[] hole = f.qh.clone();
        // Each new hole must sit within 2 grid columns of a side and at least 2 rows from the
        // start row.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(2);  //setHoleは時刻を種にする
            edt(() -> f.btnHole.doClick());
            assertTrue(f.iuh < 2 || f.iuh >= f.MM - 2);
            assertTrue(f.ivh >= 2);
        }
        assertFalse(Arrays.equals(hole, f.qh));
    }

    /*--- 8. 視点（α, β, Zoom, speed）とReset ---*/
    @Test
    public void wheelChangesViewAndResetRestores() throws Exception {
        start("0");
        // The four cells, left to right, are alpha, beta, zoom and speed; two steps on the alpha
        // cell move -45 to -35, 5 degrees per unit.
        int cell = f.wb / 4;
        wheel(f.p12b, cell / 2, 2);
        assertEquals(-35, f.alpha);
        // Large rotations show the limits: beta 0 to 90, sf 0.1 to 5, slp 1 to 100.
        wheel(f.p12b, cell + cell / 2, 100);
        assertEquals(90, f.beta);
        wheel(f.p12b, cell + cell / 2, -100);
        assertEquals(0, f.beta);
        wheel(f.p12b, 2 * cell + cell / 2, 100);
        assertEquals(5.0, f.sf, 1e-9);
        wheel(f.p12b, 2 * cell + cell / 2, -100);
        assertEquals(0.1, f.sf, 1e-9);
        wheel(f.p12b, 3 * cell + cell / 2, 500);
        assertEquals(1, f.slp);
        wheel(f.p12b, 3 * cell + cell / 2, -500);
        assertEquals(100, f.slp);
        // The wheel over the field also turns alpha: -3 moves -35 to -50.
        wheel(f.p22, 100, -3);
        assertEquals(-50, f.alpha);

        edt(() -> f.btnReset.doClick());
        assertEquals(-45, f.alpha);
        assertEquals(35, f.beta);
        assertEquals(1.0, f.sf, 0.0);
        assertEquals(20, f.slp);
    }

    /*--- 9. paintのComboBox ---*/
    @Test
    public void paintComboSetsPaintMode() throws Exception {
        start("0");
        assertEquals(4, f.cb1.getItemCount());
        // Descending, so each selection changes the index and paintMode must follow it.
        for (int i = 3; i >= 0; i--) {
            int k = i;
            edt(() -> f.cb1.setSelectedIndex(k));
            assertEquals(i, f.paintMode);
        }
    }

    /*--- 10. 速度0でHit ---*/
    @Test
    public void hitWithoutVelocityWarnsAndKeepsButtonsEnabled() throws Exception {
        start("0");
        // A zero speed gives a warning; no stroke is counted and the buttons stay enabled.
        hit("30", "0");
        answer(dialog("打球の角度＆速度が未指定"), 0);
        edt(() -> {});
        assertEquals(0, f.runFlag);
        assertEquals("Hit", f.btnHit.getText());
        assertEquals("0 / 0", f.tfScore.getText());
        assertTrue(f.btnField.isEnabled() && f.btnHole.isEnabled());
    }

    /*--- 11. Cave ---*/
    @Test
    public void caveRollsIntoBowl() throws Exception {
        // Cave mode builds a bowl whose rim stands above its inside.
        start("1");
        assertTrue(frame.getTitle().startsWith("iSurf Cave"));
        assertTrue(rimAboveInside(f));
        int[] s = f.convGtoS2(0, 0, 0);
        press(s[0], s[1]);
        waitFor(() -> f.tfVel.getText().equals(".001"));
        // slp is set to its lowest value, 1.
        f.slp = 1;
        later(() -> f.btnHit.doClick());
        // Empty text takes whichever dialog opens first: the point limit or OB.
        JOptionPane op = dialog("");
        String text = String.valueOf(op.getMessage());
        assertTrue(text, text.contains("計算点数が5000をオーバー") || text.contains("OB"));
        double low = 0;
        // The lowest computed height below -10 shows the ball went down into the bowl.
        for (int i = 0; i < f.iq; i++) low = Math.min(low, f.qall[i][2]);
        assertTrue(low < -10);
        answer(op, 0);
    }

    /*--- 12. Demo ---*/
    @Test
    public void demoRunsThroughPaintModes() throws Exception {
        start("2");
        // Records each new paintMode seen while polling; the demo is expected to pass through 2
        // and 3 and end at 0.
        List<Integer> modes = new ArrayList<>(List.of(f.paintMode));
        later(() -> f.btnHit.doClick());
        waitFor(() -> {
            if (f.paintMode != modes.get(modes.size() - 1)) modes.add(f.paintMode);
            return f.paintMode == 0;
        });
        assertEquals(List.of(2, 3, 0), modes);
        answer(dialog("デモ終了です"), 0);
        waitFor(() -> f.btnHit.getText().equals("Hit"));
    }

    /*--- 13. option param.（mode 9） ---*/
    void option(String input) throws Exception {
        // Index 5 opens an input dialog, so it is selected with invokeLater; the input is a letter
        // and a value, and null cancels.
        later(() -> f.cb1.setSelectedIndex(5));
        JOptionPane op = dialog("nd (# of div. of patch)");
        if (input == null) {
            answer(op, 1);
        } else {
            edt(() -> all(op, JTextField.class).get(0).setText(input));
            answer(op, 0);
        }
        waitFor(() -> f.cb1.getSelectedIndex() == f.paintMode);
    }

    @Test
    public void optionParametersChangeSettings() throws Exception {
        start("9");
        assertEquals("option param.", f.cb1.getItemAt(5));

        // The grid as text, to detect that changing nd rebuilds the field.
        String field = Arrays.deepToString(f.qxyz);
        option("n5");
        assertEquals(5, f.nd);
        assertNotEquals(field, Arrays.deepToString(f.qxyz));
        option("v0");
        assertEquals(0, f.velAdjust);
        option("m3");
        assertEquals(3.0, f.vel0max, 0.0);
        option("t1");
        assertEquals(1, Fsurf.isurfType);
        assertTrue(rimAboveInside(f));

        // Cancelling must leave nd, velAdjust, vel0max, type and hole as they were, and the combo
        // at index 2.
        double[] hole = f.qh.clone();
        option(null);
        assertEquals(5, f.nd);
        assertEquals(0, f.velAdjust);
        assertEquals(3.0, f.vel0max, 0.0);
        assertEquals(1, Fsurf.isurfType);
        assertArrayEquals(hole, f.qh, 0.0);
        assertEquals(2, f.cb1.getSelectedIndex());
    }

    /*--- 14. アプレットとしての起動 ---*/
    @SuppressWarnings("removal")
    @Test
    public void appletStartsFromItsParameter() throws Exception {
        // Static, so the value carries over to later tests in the same JVM.
        Fsurf.appletMode = 1;  //新しいアプレットの状態
        // Answers getParameter("isurfType") with "1"; every other call returns null.
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ AppletStub.class },
                (p, m, a) -> m.getName().equals("getParameter") && "isurfType".equals(a[0]) ? "1" : null);
        // init runs before the frame is shown, in the same order AppletHost uses.
        edt(() -> {
            f = new Fsurf();
            f.setStub(stub);
            f.init();
            frame = new JFrame();
            frame.getContentPane().add(f);
            frame.setSize(780, 650);
            frame.setVisible(true);
        });
        firstPaint();
        assertEquals(1, Fsurf.isurfType);
        assertTrue(rimAboveInside(f));
    }

    /*--- 15. 角度と穴の幾何 ---*/
    @Test
    public void geometryRules() throws Exception {
        Fsurf g = new Fsurf();
        double deg = Math.PI / 180.;
        // Seconds that round up carry into minutes and degrees: 10°59'59.9999" gives 11, 0, 0.
        assertArrayEquals(new String[]{"11", "0", "0"}, g.convAng((10 + 59/60. + 59.9999/3600.) * deg));
        // One arcminute below zero keeps its sign on the degree text as "-0", while -1e-9 rounds
        // to 0 with no sign.
        assertArrayEquals(new String[]{"-0", "1", "0"}, g.convAng(-deg / 60.));
        assertArrayEquals(new String[]{"0", "0", "0"}, g.convAng(-1e-9));

        // The second value is the elevation, atan2(z, horizontal length): (0,0,1) gives π/2 and
        // (1,1,√2) gives π/4; the first value is the azimuth, here π/4.
        assertEquals(Math.PI / 2, g.calcAng(new double[]{0, 0, 1})[1], 1e-9);
        assertEquals(-Math.PI / 2, g.calcAng(new double[]{0, 0, -2})[1], 1e-9);
        assertEquals(Math.atan2(1, 0.1), g.calcAng(new double[]{0.1, 0, 1})[1], 1e-9);
        assertArrayEquals(new double[]{Math.PI / 4, Math.PI / 4}, g.calcAng(new double[]{1, 1, Math.sqrt(2)}), 1e-9);

        //--- 穴（半径rh）を横切る線分 ---
        g.qh = new double[]{0, 0, 0};
        double[] pm = new double[3];
        // With the hole at the origin, a segment 5 units away crosses it and pm gets the nearest
        // point (0, 5); at 25 units it misses, so the radius is between 5 and 25, and a segment
        // ending 30 units short misses too.
        assertTrue(g.checkHoleIn(new double[]{-30, 5, 0}, new double[]{30, 5, 0}, pm));
        assertEquals(0.0, pm[0], 1e-9);
        assertEquals(5.0, pm[1], 1e-9);
        assertFalse(g.checkHoleIn(new double[]{-30, 25, 0}, new double[]{30, 25, 0}, pm));
        assertFalse(g.checkHoleIn(new double[]{-60, 5, 0}, new double[]{-30, 5, 0}, pm));
    }
}
