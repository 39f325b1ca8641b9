/*
 * A JLayer overlay that, while running, consumes mouse, motion, wheel and key events and paints a
 * translucent dim layer with a rotating twelve-spoke spinner over the view. start() launches a
 * Swing Timer whose ticks reach actionPerformed, which advances angle and fadeLevel and fires a
 * tick property change. applyPropertyChange turns each tick into a repaint. requestStop() starts a
 * fade-out, after which the timer stops and events reach the view again.
 */
package it.drarivo.imageviewer.widgets;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.Timer;
import javax.swing.plaf.LayerUI;

public class WaitLayerUI extends LayerUI<JComponent> implements ActionListener {
    private boolean running;
    private boolean stopping;
    private Timer timer;
    private int angle;   
    private int fadeLevel;
    private int fadeSteps = 15;    

    @Override
    public void installUI(JComponent arg) {
        super.installUI(arg);
        JLayer<?> job = (JLayer<?>)arg;
        // JLayer passes only the event types named in this mask to the process methods below.
        job.setLayerEventMask (
            AWTEvent.MOUSE_EVENT_MASK |
            AWTEvent.MOUSE_MOTION_EVENT_MASK | 
            AWTEvent.MOUSE_WHEEL_EVENT_MASK |
            AWTEvent.KEY_EVENT_MASK);
    }

    // override the uninstallUI method to reset the event mask
    // of the layer when it is uninstalled
    @Override
    public void uninstallUI(JComponent arg) {
        super.uninstallUI(arg);
        JLayer<?>job = (JLayer<?>)arg;
        job.setLayerEventMask(0);
    }

    // override the methods of LayerUI 
    // to block the Mouse, Wheel, Key events while the wait animation is running
    @Override
    protected void processMouseEvent(MouseEvent me, JLayer<? extends JComponent> l) {
        if(running) {
            me.consume();
        } else {
            super.processMouseEvent(me,l);
        }
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent me, JLayer<? extends JComponent> l) {
        if(running) {
            me.consume();
        } else {
            super.processMouseMotionEvent(me,l);
        }
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent mwe, JLayer<? extends JComponent> l) {
        if(running) {
            mwe.consume();
        }else {
            super.processMouseWheelEvent(mwe,l);
        }
    }

    @Override
    protected void processKeyEvent(KeyEvent ke, JLayer<? extends JComponent> l) {
        if(running) {
            ke.consume();
        }else {
            super.processKeyEvent(ke,l);
        }
    }

    // override the paint method to paint the layer
    // and while running 
    // draw the "blocking" layer and the rotating wheel
    // at its current position
    @Override
    public void paint(Graphics g, JComponent c) {
        // Draws on a copy, so the composite, stroke, rotation and hints set below do not leak into
        // g.
        Graphics2D g2 = (Graphics2D) g.create();
        int w = c.getWidth();
        int h = c.getHeight();

        // Paint the view.
        super.paint(g, c);

        if (!running) {
            return;
        }

        // The fade ranges from 0 to 1: fadeLevel 6 of 15 gives 0.4, so the dim layer's alpha is
        // 0.2, and it never exceeds 0.5.
        float fade = (float)fadeLevel / (float)fadeSteps;

        // Cover the view with a translucent layer
        Composite urComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER,
                                0.5f * fade));
        g2.fillRect(0, 0, w, h);
        g2.setComposite(urComposite);

        // A 400x300 view gives s = 60, so the spokes run 60 to 120 pixels from the centre with a
        // 15-pixel stroke.
        int s = Math.min(w,h) / 5;
        int cx = w / 2;
        int cy = h / 2;
        
        // Draw the spinner
        g2.setRenderingHint(
                     RenderingHints.KEY_ANTIALIASING,
                     RenderingHints.VALUE_ANTIALIAS_ON); 
        g2.setStroke(new BasicStroke(s / 4,
                                     BasicStroke.CAP_ROUND,
                                     BasicStroke.JOIN_ROUND));
        g2.setPaint(Color.white);
        g2.rotate(Math.PI * angle / 180, cx, cy);
        for (int i = 0; i < 12; i++) {
            float scale = (11.0f - i) / 11.0f;
            g2.drawLine(cx + s, cy, cx + 2*s, cy);
            g2.rotate(-Math.PI/6, cx, cy);
            // This alpha applies to the next spoke, so spoke 2 is drawn at fade and spoke 12 at
            // fade/11, while the first spoke uses the composite restored above.
            g2.setComposite( AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER,
                                 scale * fade)); 
            
        }        
        g2.dispose();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (running) {
            // The old and new values differ, so the change is not suppressed, and JLayer forwards
            // it to applyPropertyChange.
            firePropertyChange("tick", 0, 1);
            // At 3 degrees per tick a turn takes 120 ticks, about 5 seconds at the 41 ms delay
            // that 1000/24 gives.
            angle += 3;
            if (angle >= 360) {
                angle = 0;
            }
            // The fade-out counts down from the current fadeLevel; at 0 the timer stops and input
            // passes through again.
            if (stopping) {
                fadeLevel--;
                if (fadeLevel <= 0) {
                    timer.stop();
                    fadeLevel = 0;
                    running = false;
                }
            } else if (fadeLevel < fadeSteps) {
                fadeLevel++;
            }
        }
    }

    public void start() {
        // A call while still running, even during fade-out, is ignored, so a pending stop still
        // completes.
        if (running) {
            return;
        }
        running = true;
        stopping = false;
        fadeLevel = 0;
     // Run a timer for animation.
        int fps = 24;
        int delay = 1000 / fps;
        timer  = new Timer(delay, this);
        timer.start();
    }

    public void requestStop() {
        // Only flags the fade-out; running stays true until actionPerformed brings fadeLevel down
        // to 0.
        stopping = true;
    }
    
    @Override
    public void applyPropertyChange(PropertyChangeEvent pce, JLayer l) {
        if ("tick".equals(pce.getPropertyName())) {
            l.repaint();
        }
    }
}
