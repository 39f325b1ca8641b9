/*
 * Hosts one MprCanvas view inside a grey container and turns mouse-wheel notches into view actions
 * chosen by the mode field. The constructor creates the view before buildLayout runs, because the
 * layout embeds view.getComponent(). refreshView resets the view, while revalidateView revalidates
 * this panel and then refreshes the view.
 */
package app.viewer;

import it.drarivo.imageviewer.display.MprPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

public class ViewportPanel extends JPanel
{
    private MprPanel study = null;
    
    private JPanel viewContainer;
    
    private RenderableView view;

    // wheel mode: 0 browse, 1 pan, 2 zoom, 3 tilt, 4 dolly
    private int mode = 0;
    
    public ViewportPanel(MprPanel study, VolumeBuilder builder)
    {
        this.study = study;
        
        view = new MprCanvas(this, builder);
        
        buildLayout();
    }

    public void refreshView()
    {
    	view.reset();
    }
    
    public void revalidateView()
    {
        revalidate();
        view.refresh();
    }

    public MprPanel getStudy()
    {
        return study;
    }

    public RenderableView getView()
    {
    	return view;
    }
    
    private void buildLayout()
    {
        viewContainer = new JPanel();
        
        this.setBackground(new Color(0, 0, 0));
        
        this.setLayout(new BorderLayout());
        
        viewContainer.setBackground(new Color(76, 76, 76));
        
        viewContainer.addMouseWheelListener(new MouseWheelListener()
        {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
            {
               onMouseWheel(e);
            }
        });
        
        viewContainer.setLayout(new BorderLayout());
        // The view's component fills the container's centre, and the container fills this panel's
        // centre, so both BorderLayouts give the view all available space.
        viewContainer.add(view.getComponent(), BorderLayout.CENTER);

        this.add(viewContainer, BorderLayout.CENTER);
    }

    /**
     * Acts only on unit-scroll events less than 250 ms old. Older or block-scroll events are
     * dropped, and a mode outside 0 to 4 ignores the wheel.
     */
    private void onMouseWheel(MouseWheelEvent e)
    {
        // get when event happened
        long timeStamp = e.getWhen();

        // ignore wheel events older than 250ms
        if (System.currentTimeMillis() - timeStamp < 250)
        {
            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
            {
                int amount = e.getWheelRotation();
                
                if (mode == 0)
                {
                    // Browse mode negates the rotation, so a wheel-up notch (rotation -1) scrolls
                    // by +1 slice.
                    view.scrollSlices(-amount);
                }
                else if (mode == 1)
                {
                    view.panBy(amount);
                }
                else if (mode == 2)
                {
                    view.zoomBy(amount);
                }
                else if (mode == 3)
                {
                    view.tilt(amount);
                }
                else if (mode == 4)
                {
                    // Dolly takes a factor rather than a step: rotation 1 gives 1.02 and rotation
                    // -2 gives 0.96.
                    view.dollyBy(1 + amount * 0.02);
                }
            }
        }
    }
}
