/*
 * Drives the program's JavaFX view and checks it: the window's defaults, which fields each order
 * choice shows, what the two canvases draw, how bad input is handled, the input signal and
 * difference equation, and the exit button. Every view access goes through fx(), which runs the
 * work on the FX application thread and blocks the test until it finishes, so assertions inside it
 * report as ordinary test failures. open() and load() each replace the shared static view that
 * node(), type() and rows() look up by id, so a test must load a view before it uses them. rows()
 * snapshots a canvas, and the colour predicates tell the exact curves from the Fourier ones. The
 * exit test is ordered last because it ends the FX thread that all the others need.
 */
package Brinotra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Tests of the jobs through brinotra.fxml and its controller. They need a display; the exit test runs last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrinotraTest
{
    // Exact curves are BLUE and RED, Fourier ones lightblue and lightred. Blended with the white
    // background, the exact ones keep two equal channels.
    static final Predicate<Color> EXACT_U = c -> c.getBlue() > 0.8 && c.getRed() < 0.8 && Math.abs(c.getRed() - c.getGreen()) < 0.05;
    /**
     * Lightblue has green clearly above red, which the exact blue curve, with its equal red and
     * green channels, cannot meet.
     */
    static final Predicate<Color> FOURIER_U = c -> c.getBlue() > 0.8 && c.getGreen() - c.getRed() > 0.15;
    static final Predicate<Color> EXACT_Y = c -> c.getRed() > 0.8 && c.getGreen() < 0.8 && Math.abs(c.getGreen() - c.getBlue()) < 0.05;
    /**
     * The same test for the output: lightred has green above blue, while the exact red curve keeps
     * them equal.
     */
    static final Predicate<Color> FOURIER_Y = c -> c.getRed() > 0.8 && c.getGreen() - c.getBlue() > 0.08;
    /**
     * Matches either output curve, because red must stand above both other channels; white
     * background pixels, with all channels equal, never match.
     */
    static final Predicate<Color> ANY_Y = c -> c.getRed() - c.getGreen() > 0.1 && c.getRed() - c.getBlue() > 0.1;

    /**
     * Captured once at startup so the exit test can join it.
     */
    static Thread fxThread;
    /**
     * Shared by all helpers and replaced by each open() or load(), so a helper reads whichever
     * view was loaded last.
     */
    static Parent view;

    /**
     * Must not be called from the FX thread itself: the queued task could not run while get()
     * blocks that thread, so the call would end in a TimeoutException after ten seconds.
     */
    static <T> T fx(Callable<T> call) throws Exception
    {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            // Throwable is caught so that assertion errors also reach the test thread, wrapped in
            // the ExecutionException thrown by get().
            try { result.complete(call.call()); }
            catch (Throwable ex) { result.completeExceptionally(ex); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @BeforeAll
    static void startFx() throws Exception
    {
        // Tests close their stages; without this the toolkit could shut down once the first window
        // closes, and later fx() calls would time out.
        Platform.setImplicitExit(false);
        // Platform.startup may run only once per JVM, which the single @BeforeAll call guarantees.
        Platform.startup(() -> {});
        fxThread = fx(Thread::currentThread);
    }

    /** Starts the program as its users do and makes its window the view. */
    static Stage open() throws Exception
    {
        return fx(() -> {
            Stage stage = new Stage();
            // Runs the application's own start method on a fresh stage, so the window's title,
            // size and controls come from the program.
            new Brinotra_2().start(stage);
            view = stage.getScene().getRoot();
            return stage;
        });
    }

    /** Loads the view as Brinotra_2 does; the tests call update() in place of the timer. */
    static BrinotraController load() throws Exception
    {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(Brinotra_2.class.getResource("brinotra.fxml"));
            view = loader.load();
            // The root is placed in a scene that is never shown on a stage.
            new Scene(view);
            BrinotraController c = loader.getController();
            // With the timer stopped, fields change only when a test calls update(), so each step
            // of a test happens in a known order.
            c.timer.stop();
            return c;
        });
    }

    static <T> T node(String id, Class<T> type)
    {
        // A missing id yields null, since casting null succeeds; a node of another type throws
        // ClassCastException.
        return type.cast(view.lookup("#" + id));
    }

    static void type(String id, String text)
    {
        node(id, TextField.class).setText(text);
    }

    static void choose(BrinotraController c, String order)
    {
        // One update() stands in for the timer tick that would apply the chosen value.
        node("choiceBox", ChoiceBox.class).setValue(order);
        c.update();
    }

    /** The first and last rows of the canvas with a pixel of the colour right of the y axis, or null. */
    static int[] rows(String canvas, Predicate<Color> colour)
    {
        Canvas cv = node(canvas, Canvas.class);
        // snapshot() must run on the FX thread, so rows() is only called inside fx().
        PixelReader pixels = cv.snapshot(null, null).getPixelReader();
        int top = -1, bottom = -1;
        for (int y = 0; y < cv.getHeight(); y++)
            for (int x = 40; x < cv.getWidth(); x++)
                if (colour.test(pixels.getColor(x, y)))
                {
                    // top is set only at the first matching row, and bottom moves to each later
                    // one; matches on rows 12 and 150 alone give {12, 150}.
                    if (top < 0) top = y;
                    bottom = y;
                }
        return top < 0 ? null : new int[] {top, bottom};
    }

    static void assertOutputFits()
    {
        assertNotNull(rows("canvas2", EXACT_Y), "exact output drawn");
        assertNotNull(rows("canvas2", FOURIER_Y), "output from the Fourier input drawn");
        int[] y = rows("canvas2", ANY_Y);
        // ANY_Y covers both output curves, so this checks that together they keep at least ten
        // rows from the top and stay at or above row 190.
        assertTrue(y[0] >= 10 && y[1] <= 190, "output inside the canvas: rows " + y[0] + ".." + y[1]);
    }

    @Test
    void startOpensTheWindowWithTheDefaults() throws Exception
    {
        Stage stage = open();
        fx(() -> {
            assertEquals("Fourier", stage.getTitle());
            assertTrue(stage.isShowing());
            assertEquals("Elsőrendű rendszer", node("choiceBox", ChoiceBox.class).getValue());
            // ids and defaults are parallel arrays; the last two fields hold bracketed lists.
            String[] ids = {"aField", "bField", "dField", "nField", "thField", "AField", "BField"};
            String[] defaults = {"-0.5", "0.5", "1", "1", "20.0", "[-1.5, 0.8]", "[0.1, 0.2]"};
            for (int i = 0; i < ids.length; i++)
                assertEquals(defaults[i], node(ids[i], TextField.class).getText(), ids[i]);
            stage.close();
            return null;
        });
    }

    @Test
    void choosingTheOrderShowsItsFieldsAtTheNextTick() throws Exception
    {
        Stage stage = open();
        // Each row gives the value to choose, the button text expected afterwards, and the ids
        // that must then be visible.
        String[][] modes = {
            {"Másodrendű rendszer", "Másodrendű rendszer", "a1Field", "b2Field", "a1Label", "b2Label"},
            {"k-ad rendű rendszer", "k-ad rendű rendszer", "AField", "BField", "ALabel", "BLabel"},
            {"Elsőrendű rendszer", "Y(nh) = b * U((n-d)*h) -a * Y((n-1)*h)", "aField", "bField", "aLabel", "bLabel"}};
        for (String[] mode : modes)
        {
            fx(() -> { node("choiceBox", ChoiceBox.class).setValue(mode[0]); return null; });
            // The running timer applies the choice only at a later tick, so the test polls every
            // 50 ms for up to three seconds; if the text never changes, the assertion below fails.
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50))
                if (fx(() -> node("button", Button.class).getText().equals(mode[1])))
                    break;
            fx(() -> {
                assertEquals(mode[1], node("button", Button.class).getText());
                // Every id of the twelve that is not listed for this mode must be hidden.
                List<String> shown = List.of(mode).subList(2, mode.length);
                for (String id : List.of("aField", "bField", "aLabel", "bLabel", "a1Field", "b2Field", "a1Label",
                        "b2Label", "AField", "BField", "ALabel", "BLabel"))
                    assertEquals(shown.contains(id), node(id, Node.class).isVisible(), mode[0] + ": " + id);
                return null;
            });
        }
        fx(() -> { stage.close(); return null; });
    }

    @Test
    void buttonDrawsTheInputAndItsFourierSum() throws Exception
    {
        BrinotraController c = load();
        fx(() -> {
            // Seven terms give a Fourier sum visibly different from the exact square wave, so both
            // colours can be found.
            type("nField", "7");
            choose(c, "Elsőrendű rendszer");
            c.buttonEventHandler();
            assertNotNull(rows("canvas1", EXACT_U), "U drawn");
            assertNotNull(rows("canvas1", FOURIER_U), "Fourier sum drawn");
            return null;
        });
    }

    @Test
    void firstOrderOutput() throws Exception
    {
        BrinotraController c = load();
        fx(() -> {
            type("aField", "-0.9");
            type("bField", "0.1");
            choose(c, "Elsőrendű rendszer");
            c.buttonEventHandler();
            assertOutputFits();
            return null;
        });
    }

    @Test
    void secondOrderOutput() throws Exception
    {
        BrinotraController c = load();
        fx(() -> {
            type("a1Field", "-1.2");
            type("b2Field", "0.3");
            choose(c, "Másodrendű rendszer");
            c.buttonEventHandler();
            assertOutputFits();
            return null;
        });
    }

    // The first press after choosing k-th order drew Y to the scale of the previous coefficients.
    @Test
    void kthOrderOutputIsDrawnToItsOwnScaleAtTheFirstPress() throws Exception
    {
        BrinotraController c = load();
        fx(() -> {
            choose(c, "Elsőrendű rendszer");
            choose(c, "k-ad rendű rendszer");
            c.buttonEventHandler();
            assertOutputFits();
            return null;
        });
    }

    // Switching to second order after a one-term k-th order list, or to first order after an empty one, threw at every tick.
    @Test
    void switchingOrderAfterAShortKthOrderList() throws Exception
    {
        BrinotraController c = load();
        fx(() -> {
            choose(c, "k-ad rendű rendszer");
            type("AField", "0.5");
            type("BField", "1");
            c.buttonEventHandler();
            choose(c, "Másodrendű rendszer");
            assertTrue(node("a1Field", Node.class).isVisible());
            c.buttonEventHandler();
            assertOutputFits();
            choose(c, "k-ad rendű rendszer");
            type("AField", "");
            c.buttonEventHandler();
            choose(c, "Elsőrendű rendszer");
            assertTrue(node("aField", Node.class).isVisible());
            return null;
        });
    }

    @Test
    void badFieldsKeepTheirOldValues() throws Exception
    {
        BrinotraController c = load();
        fx(() -> {
            // Each entry below is rejected by update(): a non-number, a zero delay, a fractional
            // term count and a negative period.
            type("aField", "x");
            type("dField", "0");
            type("nField", "2.5");
            type("thField", "-20");
            c.update();
            // The expected values are the defaults the start test reads from the fields.
            assertEquals(-0.5, c.a);
            assertEquals(1, c.d);
            assertEquals(1, c.n);
            assertEquals(20, c.T);
            return null;
        });
    }

    @Test
    void badListPrintsItsMessageAndDrawsNoOutput() throws Exception
    {
        BrinotraController c = load();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the finally block restores the
        // real stream even when an assertion fails.
        System.setOut(new PrintStream(printed, true));
        try
        {
            fx(() -> {
                choose(c, "k-ad rendű rendszer");
                type("AField", "[1, x]");
                c.buttonEventHandler();
                // A bad list leaves the input curve drawn but no output at all.
                assertNotNull(rows("canvas1", EXACT_U));
                assertNull(rows("canvas2", ANY_Y));
                type("AField", "[-0.5]");
                // The trailing semicolon makes B invalid while A is now valid.
                type("BField", "0.5;");
                c.buttonEventHandler();
                assertNull(rows("canvas2", ANY_Y));
                return null;
            });
        }
        finally
        {
            System.setOut(out);
        }
        // Carriage returns are removed so the comparison holds on platforms that end lines with
        // \r\n.
        assertEquals("Invalid parameters in A\nInvalid parameters in B\n", printed.toString().replace("\r", ""));
    }

    @Test
    void squareWaveAndItsFourierSum() throws Exception
    {
        BrinotraController c = load();
        // With the default period of 20, times 5 and 25 are one period apart and both give 1,
        // while 0 and 15 give 0.
        assertEquals(0, c.U(0));
        assertEquals(1, c.U(5));
        assertEquals(0, c.U(15));
        assertEquals(1, c.U(25));
        // With the loaded term count of 1, the sum at 5 is exactly 0.5; sixty terms bring it
        // within 0.02 of the square wave.
        assertEquals(0.5, c.Un(5));
        c.n = 60;
        assertEquals(1, c.Un(5), 0.02);
        assertEquals(0, c.Un(15), 0.02);
        assertEquals(1, c.Un(45), 0.02);
    }

    @Test
    void differenceEquationDelaysTheInputByDSteps() throws Exception
    {
        BrinotraController c = load();
        // Coefficients are set directly, bypassing update() and its text fields.
        c.k = 2;
        c.A = new double[] {-0.5, 0.25};
        c.B = new double[] {1, 2};
        c.d = 2;
        double[] past = {4, 8};
        // y(t) = U(t-2) + 2*U(t-3) + 0.5*y(t-1) - 0.25*y(t-2), with y(t-1) = 8 and y(t-2) = 4
        assertEquals(1 + 0 + 4 - 1, c.Y(3, past), 1e-12);
        // At t = 5 both delayed inputs U(3) and U(2) are 1, so the B part adds 1 + 2 and the sum
        // is 6.
        assertEquals(1 + 2 + 4 - 1, c.Y(5, past), 1e-12);
        // Yn uses the Fourier input: Un(1) is 0.5 and Un(0) is 0, giving 0.5 + 0 + 4 - 1 = 3.5.
        assertEquals(0.5 + 0 + 4 - 1, c.Yn(3, past), 1e-12);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void exitEndsTheProgram() throws Exception
    {
        open();
        fx(() -> { node("exitButton", Button.class).fire(); return null; });
        // A thread still alive after five seconds means the toolkit kept running; since implicit
        // exit is off, closing windows alone does not end it.
        fxThread.join(5000);
        assertFalse(fxThread.isAlive());
    }
}
