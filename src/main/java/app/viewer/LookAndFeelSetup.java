package app.viewer;

import com.bulenkov.darcula.DarculaLaf;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.darcula.DarculaCustomizer;
import com.jidesoft.plaf.darcula.DarculaInitializer;
import com.jidesoft.utils.Lm;

import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;

/**
 * Setup for look and feel.
 */
public class LookAndFeelSetup {
    
    /**
     * Not synchronized: install is expected to be called once, before any UI is built.
     */
    private static boolean initialized = false;
    
    /**
     * Installs Look And Feel.
     */
    public static void install() {
        if (initialized) {
            return;
        }
        // Any failure is printed, and initialized stays false, so a later call retries.
        try {
            Lm.verifyLicense("Example Company", "Sample Product",
                    "JIDE_LICENSE_KEY_PLACEHOLDER");
            Lm.getProductVersion();
            // These defaults are set before the look and feel is installed.
            UIManager.getDefaults().put("FrameContainer.contentBorderInsets", new InsetsUIResource(0, 0, 0, 0));
            UIManager.getDefaults().put("JideSplitPane.dividerSize", new Integer(2));
            if (Platform.isLinux()) {
                LookAndFeelFactory.addUIDefaultsInitializer(new DarculaInitializer());
                LookAndFeelFactory.addUIDefaultsCustomizer(new DarculaCustomizer());                
                UIManager.setLookAndFeel(new DarculaLaf());
            } else if (Platform.isWindows()) {
                LookAndFeelFactory.addUIDefaultsInitializer(new DarculaInitializer());
                LookAndFeelFactory.addUIDefaultsCustomizer(new DarculaCustomizer());     
                UIManager.setLookAndFeel(new DarculaLaf());
            } else {
                LookAndFeelFactory.addUIDefaultsInitializer(new DarculaInitializer());
                LookAndFeelFactory.addUIDefaultsCustomizer(new DarculaCustomizer());
                UIManager.setLookAndFeel(new DarculaLaf());
            }
            // Called after the look and feel is set, so the Darcula values are the ones recorded.
            DarculaCustomizer.saveDefaultValues();
            initialized = true;
        }
        catch(Throwable t) {
            t.printStackTrace();
        }

    }                
}
