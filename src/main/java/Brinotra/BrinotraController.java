/*
 * Simulates a discrete linear system driven by a square wave and plots the result on two canvases.
 * Canvas1 shows the input: U exactly, and Un as a partial Fourier sum. Canvas2 shows the output Y
 * driven by each of them. The animation timer keeps calling update, which reads the text fields
 * into the parameters and, for the "Elsőrendű rendszer" and "Másodrendű rendszer" choices, sets
 * the order k and the coefficient arrays A and B. For the "k-ad rendű rendszer" choice, the button
 * handler parses A and B instead. Pressing the button calls repaint, which fixes the vertical
 * scale from the exact output, then draws each curve step by step using a history buffer of the
 * last k outputs.
 */
package Brinotra;

import java.util.Arrays;
import java.util.StringTokenizer;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class BrinotraController
{
    @FXML private Button button;
    /**
     * Both the button handler and update call getValue().toString() on this box, so it must hold a
     * value whenever either runs.
     */
    @FXML private ChoiceBox choiceBox;
    @FXML private Canvas canvas1;
    @FXML private Canvas canvas2;
    
    @FXML private TextField aField;
    @FXML private TextField bField;
    @FXML private Label aLabel;
    @FXML private Label bLabel;
    
    @FXML private TextField dField;
    @FXML private TextField nField;
    @FXML private TextField thField;
    
    
    @FXML private TextField a1Field;
    @FXML private TextField b1Field;
    @FXML private TextField a2Field;
    @FXML private TextField b2Field;
    @FXML private Label a1Label;
    @FXML private Label b1Label;
    @FXML private Label a2Label;
    @FXML private Label b2Label;
    
    @FXML private TextField AField;
    @FXML private TextField BField;
    @FXML private Label ALabel;
    @FXML private Label BLabel;
    
    private GraphicsContext g1;
    private GraphicsContext g2;
    
    AnimationTimer timer;
    private double time;
    
    /**
     * Colour components are divided by 256, not 255, so a component of 255 becomes about 0.996.
     */
    static final double l256 = 256.0d;
    static final int WIDTH = 400;
    static final int HEIGHT = 200;
    
    final double PI = Math.PI;
    final Color lightred = new Color(255d/l256,150d/l256, 100d/l256, 1);
    final Color lightblue = new Color(0d/l256,150d/l256, 255d/l256, 1);
    
    /**
     * Left margin in pixels; tr_x(0) equals xo, which update sets to this value.
     */
    final int xgap = 30;
    /**
     * Vertical margin in pixels; check maps MinY..MaxY onto canvas_height-ygap .. ygap.
     */
    final int ygap = 20;
        
    double a = -0.5;   
    double b = 0.5;
    
    double a1 = -1.5;
    double a2 = 0.8;
    double b1 = 0.1;
    double b2 = 0.2;
    
    /**
     * Coefficients of y(t) = sum of B[i]*U(t-(d+i)h) minus sum of A[i]*y(t-(i+1)h); only the first
     * k entries are read, so either array may be longer than k.
     */
    double[] A = new double[2];
    double[] B = new double[2];
    
    int kA= 0, kB = 0;
    /**
     * Order of the system and length of the output history; when it is 0, drawY and evalMinMaxY
     * return at once.
     */
    int k = 0;
    
    double T = 20;
    /**
     * Time step; it is never changed, so with integer d every delay is a whole number of steps.
     */
    double h = 1;
    int n = 1;
    int d = 1;
    /**
     * Fields initialise in order and canvas_width is still 0 here, so xo starts at 0 until update
     * sets it to xgap.
     */
    int xo = tr_x(T/2);
    /**
     * yo and r are recomputed by check from MinY and MaxY before every drawing.
     */
    int yo = 0;
    double MinY=0;
    double MaxY=1;
    int canvas_height = HEIGHT;
    int canvas_width = WIDTH;
    double r = 0;
    boolean inited = false;
    int state = 1;
        
    
    @FXML
    public void buttonEventHandler ()
    {
        if(choiceBox.getValue().toString().equals("k-ad rendű rendszer"))
        {
            String Astring = AField.getText();
            // The delimiters accept the Arrays.toString form, so "[-1.5, 0.8]" yields the two
            // tokens -1.5 and 0.8.
            StringTokenizer st = new StringTokenizer(Astring, " [],\t\r\n");
            A = new double[st.countTokens()];
            kA = 0;
            try
            {
                while(st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    A[kA++] = Double.valueOf(token);
                }
            }
            catch(Exception ex) 
            {
                System.out.println("Invalid parameters in A");
                // A bad token resets the count to 0, which makes k 0, and then no output curve is
                // drawn.
                kA = 0;
            }
            
            String Bstring = BField.getText();
            StringTokenizer st2 = new StringTokenizer(Bstring, " [],\t\r\n");
            B = new double[st2.countTokens()];
            kB = 0;
            try
            {
                while(st2.hasMoreTokens())
                {
                    String token = st2.nextToken();
                    B[kB++] = Double.valueOf(token);
                }
            }
            catch(Exception ex) 
            {
                System.out.println("Invalid parameters in B");
                kB = 0;
            }
            
            // Lists of different length are truncated to the shorter one; three A values and two B
            // values give k = 2, using A[0], A[1], B[0] and B[1].
            k = Math.min(kA, kB);
        }
            // In the other modes, k, A and B are whatever the last update call left.
            repaint();
    }
    
    public void initialize()
    {
        g1 = canvas1.getGraphicsContext2D();
        g2 = canvas2.getGraphicsContext2D();
        
        // A and B are still the length-2 arrays from their declarations, so both indices fit.
        A[0] = a1;
        A[1] = a2;
        B[0] = b1;
        B[1] = b2;
        
        aField.setText(Double.toString(a));
        bField.setText(Double.toString(b));
        
        dField.setText(Integer.toString(d));
        thField.setText(Double.toString(T));
        nField.setText(Integer.toString(n));
        
        a1Field.setText(Double.toString(a1));
        a2Field.setText(Double.toString(a2));
        b1Field.setText(Double.toString(b1));
        b2Field.setText(Double.toString(b2));
        
        AField.setText(Arrays.toString(A));
        BField.setText(Arrays.toString(B));
        
        timer = new AnimationTimer()
        {
            @Override
            public void handle (long now)
            {
                // The increment is fixed and ignores now, so update runs on every 15th pulse (14 ×
                // 0.017 = 0.238 is below 0.25, while 15 × 0.017 = 0.255 is not).
                time += 0.017;
                if (time >= 0.25)
                {
                    update();
                    time = 0;
                }
            }
        };
        timer.start();
       
    }
    
    /**
     * Each field falls back to its previous value if the text does not parse. d, T and n must also
     * be positive. This refreshes the parameters only; nothing is redrawn until the
     * button is pressed.
     */
    public void update()
    {
        double preva = a;
        try
        {
            a = Double.parseDouble(aField.getText());
        }
        catch (final NumberFormatException exception)
        {
            a = preva;
        }
        
        double prevb = b;
        try
        {
            b = Double.parseDouble(bField.getText());
        }
        catch (final NumberFormatException exception)
        {
            b = prevb;
        }
        
        double preva1 = a1;
        try
        {
            a1 = Double.parseDouble(a1Field.getText());
        }
        catch (final NumberFormatException exception)
        {
            a1 = preva1;
        }
        
        double prevb1 = b1;
        try
        {
            b1 = Double.parseDouble(b1Field.getText());
        }
        catch (final NumberFormatException exception)
        {
            b1 = prevb1;
        }
        
        
        double preva2 = a2;
        try
        {
            a2 = Double.parseDouble(a2Field.getText());
        }
        catch (final NumberFormatException exception)
        {
            a2 = preva2;
        }
        
        
        double prevb2 = b2;
        try
        {
            b2 = Double.parseDouble(b2Field.getText());
        }
        catch (final NumberFormatException exception)
        {
            b2 = prevb2;
        }
        
        int prevd = d;
        try
        {
            d = Integer.parseInt(dField.getText());
            if(d<=0)
                throw new NumberFormatException();
        }
        catch (final NumberFormatException exception)
        {
            d = prevd;
        }
        
        double prevth = T;
        try
        {
            T = Double.parseDouble(thField.getText());
            if(T<=0)
                throw new NumberFormatException();
        }
        catch (final NumberFormatException exception)
        {
            T = prevth;
        }
        
        int prevn = n;
        try
        {
            n = Integer.parseInt(nField.getText());
            if(n<=0)
                throw new NumberFormatException();
        }
        catch (final NumberFormatException exception)
        {
            n = prevn;
        }
        
        // Rebuilding A and B from the fields on every call means edits to a, b, a1 and so on take
        // effect at the next repaint.
        xo = xgap;
        if(choiceBox.getValue().toString().equals("Elsőrendű rendszer"))
        {
            k = 1;
            A = new double[] {a};
            B = new double[] {b};
            button.setText("Y(nh) = b * U((n-d)*h) -a * Y((n-1)*h)");
            
            aField.setVisible(true);
            bField.setVisible(true);
            AField.setVisible(false);
            BField.setVisible(false);
            a1Field.setVisible(false);
            a2Field.setVisible(false);
            b1Field.setVisible(false);
            b2Field.setVisible(false);
            
            aLabel.setVisible(true);
            bLabel.setVisible(true);
            ALabel.setVisible(false);
            BLabel.setVisible(false);
            a1Label.setVisible(false);
            a2Label.setVisible(false);
            b1Label.setVisible(false);
            b2Label.setVisible(false);
        }
        
        if(choiceBox.getValue().toString().equals("Másodrendű rendszer"))
        {
            k = 2;
            A = new double[] {a1, a2};
            B = new double[] {b1, b2};
            
            button.setText("Másodrendű rendszer");
            
            aField.setVisible(false);
            bField.setVisible(false);
            AField.setVisible(false);
            BField.setVisible(false);
            a1Field.setVisible(true);
            a2Field.setVisible(true);
            b1Field.setVisible(true);
            b2Field.setVisible(true);
            
            aLabel.setVisible(false);
            bLabel.setVisible(false);
            ALabel.setVisible(false);
            BLabel.setVisible(false);
            a1Label.setVisible(true);
            a2Label.setVisible(true);
            b1Label.setVisible(true);
            b2Label.setVisible(true);
        }
        
        // This branch leaves k, A and B untouched, so after switching here the previous mode's
        // coefficients stay in force until the button parses AField and BField.
        if(choiceBox.getValue().toString().equals("k-ad rendű rendszer"))
        {
            button.setText("k-ad rendű rendszer");
            
            aField.setVisible(false);
            bField.setVisible(false);
            AField.setVisible(true);
            BField.setVisible(true);
            a1Field.setVisible(false);
            a2Field.setVisible(false);
            b1Field.setVisible(false);
            b2Field.setVisible(false);
            
            aLabel.setVisible(false);
            bLabel.setVisible(false);
            ALabel.setVisible(true);
            BLabel.setVisible(true);
            a1Label.setVisible(false);
            a2Label.setVisible(false);
            b1Label.setVisible(false);
            b2Label.setVisible(false);
        }
    }
    
    public void repaint()
    {
       
        // The scale is taken from the coefficients being drawn, and check() must run next so that yo
        // and r match that MinY and MaxY.
        evalMinMaxY();
        check();
        
        g1.clearRect(0, 0, WIDTH, HEIGHT);
        g2.clearRect(0, 0, WIDTH, HEIGHT);
        
        g1.setStroke(Color.GREY);
        // Each axis crosses the other at tr_x(0), tr_y(0); the horizontal one starts xgap left of
        // the origin.
        g1.strokeLine(tr_x(0)-xgap, tr_y(0), canvas_width-xgap, tr_y(0));
        g1.strokeLine(tr_x(0), ygap, tr_x(0), canvas_height-ygap/2);
        
        g2.setStroke(Color.GREY);
        g2.strokeLine(tr_x(0)-xgap, tr_y(0), canvas_width-xgap, tr_y(0));
        g2.strokeLine(tr_x(0), ygap, tr_x(0), canvas_height-ygap/2);
        
        g1.setFont(new Font(16));
        g1.setFill(Color.BLUE);
        // The label is placed at 80% of MaxY, and MaxY is at least 1, so it sits above the zero
        // line.
        g1.fillText("U", tr_x(0) - 18, tr_y(0.8 * (MaxY)));
        g2.setFont(new Font(16));
        g2.setFill(Color.RED);
        g2.fillText("Y", tr_x(0) - 18, tr_y(0.8 * (MaxY)));
        // The Fourier approximation is drawn first in the lighter colour, so the exact curve lies
        // on top.
        drawU(g1, true);
        drawU(g1, false);
        
        drawY(g2, true);
        drawY(g2, false);

    }
    
    void drawU(GraphicsContext g, boolean approx)
    {
        double x = 0;
        double y = U(x);
        if(approx) y = Un(x);
        // The first segment runs from t = -h to t = 0 at the starting value, which gives a flat
        // stub left of the vertical axis.
        double Uprev = y;
        
        if(approx)
            g.setStroke(lightblue);
        else
            g.setStroke(Color.BLUE);

        // With T = 20 and h = 1 this draws 60 segments; tr_x spreads 3.5T across the width, so the
        // curve ends near xo + 342 px.
        for(double t=x; t < 3*T; t += h)
        {
            double ut = approx ? Un(t) : U(t);
            g.strokeLine(tr_x(t-h), tr_y(Uprev), tr_x(t), tr_y(ut));
            Uprev = ut;
        }
    }
    
    void drawY(GraphicsContext g, boolean approx)
    {
        if(k==0)
            return;
        
        double x = 0;
        // A zero-filled history means the system starts at rest.
        double Yprev_array[] = new double[k];
        
        if(approx)
            g.setStroke(lightred);
        else
            g.setStroke(Color.RED);
        for(double t=x; t < 3*T; t += h)
        {
            double yt = approx ? Yn(t, Yprev_array) : Y(t, Yprev_array);
            // Yprev_array[k-1] is the output one step earlier, so each segment joins consecutive
            // outputs.
            g.strokeLine(tr_x(t-h), tr_y(Yprev_array[k-1]), tr_x(t), tr_y(yt));
            // Drops the oldest output and moves the rest down one place, keeping the newest at
            // index k-1.
            for(int i=0;i<k-1;i++)
                Yprev_array[i] = Yprev_array[i+1];
            Yprev_array[k-1] = yt;
        }
    }
    
    public void check()
    {
        
        // Example: MinY = -1 and MaxY = 1 give H = 160, r = 80 and yo = 100, so tr_y(-1) = 180 and
        // tr_y(1) = 20.
        double H = canvas_height - 2*ygap;
        yo = ygap-(int)(MinY*H/(MaxY-MinY));
        r = H/(MaxY-MinY);
    }
    
    void evalMinMaxY()
    {
        if(k==0)
            return;
        
        double x = 0;
        double Yprev_array[] = new double[k];

       
        // Starting from 0..1, and clamping to ±8 below, keeps MinY ≤ 0 < 1 ≤ MaxY, so check never
        // divides by zero.
        MinY=0;
        MaxY=1;
        
        for(double t=x; t < 3*T; t += h)
        {
            // Only the exact output sets the scale, so the Un-driven curve and any output beyond
            // ±8 can run past the margins.
            double yt = Y(t, Yprev_array);
            
            MinY = Math.min(yt, MinY);
            MaxY = Math.max(yt, MaxY);
            
            for(int i = 0;i < k-1;i++)
                Yprev_array[i] = Yprev_array[i+1];
            Yprev_array[k-1] = yt;
            
        }
        MinY = Math.max(-8, MinY);
        MaxY = Math.min(8, MaxY);
    }
    
    int tr_x(double x1)
    {
        // The scale is canvas_width / (3.5T) pixels per time unit; with T = 20 and xo = 30,
        // tr_x(60) = 30 + 342 = 372.
        return xo + (int)(canvas_width / (3.5 * T) *  x1);
    }
    
    int tr_y(double y1)
    {
        // The canvas y axis points down, so larger values are subtracted from canvas_height.
        return canvas_height - (yo + (int)(r*y1));
    }
    
    // square wave with period T: 1 in the first half of each period, 0 in the second
    public double U(double t)
    {
        if(t <= 0)
            return 0;
        int i=0;
        
        while(i*T <= t) i++;
        
        // With T = 20: t = 5 gives 20 - 5 = 15 > 10, so 1; t = 10 gives 10 ≤ 10, so 0; t = 20
        // gives i = 2 and 40 - 20 = 20, so 1.
        return i*T - t <= T/2.0 ? 0 : 1;
    }
    
    // partial Fourier sum of U with n terms
    public double Un(double t)
    {
        if(t <= 0)
            return 0;
        double result = 0.5;
        
        // The sum runs over j = 1 to n-1, so n = 1 yields a constant 0.5. Since sin(πj - x) equals
        // sin x for odd j and -sin x for even j, even terms cancel and odd terms become
        // 2/(πj)·sin(2πjt/T).
        for(int j=1; j<n; j++)
        {
            result += 1/(PI * j) * (Math.sin(2*PI*j/T*t) + Math.sin(PI*j - 2*PI*j/T*t));
        }
        return result;
    }
    
    public double Y(double t)
    {
        // Past outputs are recomputed recursively, branching k ways per level until t drops below
        // 0, so with k ≥ 2 the call count grows exponentially in t/h.
        if(t < 0)
            return 0;
        double result = 0;
        
        for(int i=0; i<k; i++)
        {
            result += B[i] * U(t - (d+i)*h);
        }
        for(int i=0; i<k; i++)
        {
            result -= A[i] * Y(t - (i+1)*h);
        }
        return result;
    }
    
    // Yprev holds the last k outputs, the most recent one at index k-1
    public double Y(double t, double[] Yprev)
    {
        // No t < 0 guard is needed, because U returns 0 for t ≤ 0 and so every delayed input
        // before the start is 0.
        double result = 0;
        
        for(int i=0; i<k; i++)
        {
            result += B[i] * U(t - (d+i)*h);
        }
        for(int i=0; i<k; i++)
        {
            // Yprev[k-1-i] is the output i+1 steps back, which matches the index order that drawY
            // and evalMinMaxY keep.
            result -= A[i] * Yprev[k-1-i];
        }
        return result;
    }
    
    public double Yn(double t)
    {
        if(t < 0)
            return 0;
        double result = 0;
        
        for(int i=0; i<k; i++)
        {
            result += B[i] * Un(t - (d+i)*h);
        }
        for(int i=0; i<k; i++)
        {
            result -= A[i] * Yn(t - (i+1)*h);
        }
        
        return result;
    }
    
    /**
     * Same recurrence as Y(t, Yprev), with Un as the input; the caller supplies the history of
     * Un-driven outputs.
     */
    public double Yn(double t, double[] Yprev)
    {
        double result = 0;
        for(int i=0; i<k; i++)
        {
            result += B[i] * Un(t - (d+i)*h);
        }
        for(int i=0; i<k; i++)
        {
            result -= A[i] * Yprev[k-1-i];
        }
        
        return result;
    }
    
    public void onExit()
    {
        Platform.exit();
    }
}
