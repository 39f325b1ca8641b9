/*
 * Builds and shows a modal About dialog with product, manufacturer, license, regulatory and
 * runtime details. The constructor runs four steps in a fixed order. initComponents creates every
 * label with default texts and icons and lays them out. applyAboutConfig replaces texts and images
 * from rebranding properties when these are available. updateSystemInfo fills in the version
 * placeholder, the JVM and OS values, and a computed identifier that ends in one checksum
 * character, and updateVisibility shows or hides the regulatory blocks from Settings flags. After
 * that, a resize of the content panel re-packs and re-centers the dialog, and the OK button
 * disposes it.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.FormatUtil;
import app.viewer.Messages;
import app.viewer.RebrandingManager;
import app.viewer.Settings;
import app.viewer.StringUtils;
import app.viewer.SwingUtils;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

public class AboutDialog extends javax.swing.JDialog {

    /**
     * Lookup table for the identifier checksum, 43 characters with no duplicates: digits 0 to 9 at
     * positions 0 to 9, letters A to Z at 10 to 35, then seven symbols at 36 to 42. A character's
     * position is its checksum value, and the reduced sum selects a character from this same
     * table.
     */
    private static final char[] checksumAlphabet = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '-', '.', ' ', '$', '/', '+', '%' } ;
    private ImageViewer iv = null ;
    
    /**
     * The steps must stay in this order. The labels are null until initComponents runs, and
     * updateSystemInfo has to follow applyAboutConfig so that the X.Y.Z placeholder is also
     * replaced inside a rebranded version text.
     */
    public AboutDialog(ImageViewer iv, Frame parent) {    
        // DOCUMENT_MODAL blocks input only to windows that share the parent's document root, not
        // to every window of the application.
        super(parent, ModalityType.DOCUMENT_MODAL);
        
        this.iv = iv ;
        
        // One try block covers all four steps, so a failure stops the steps after it. For example,
        // an exception in applyAboutConfig leaves the UDI label at its "-" default and leaves
        // every label visible. The stack trace is printed and construction goes on.
        try {
            initComponents();
            applyAboutConfig();
            updateSystemInfo();
            updateVisibility() ;            
        } catch ( Exception e ) {
            e.printStackTrace() ;
        }
        
        // Centering comes after the pack at the end of initComponents, so it works from the final
        // dialog size.
        SwingUtils.centerDialog(this);        
    }
    
    /**
     * Does nothing unless the rebranding manager reports that it is available. A text property
     * that is null keeps the default text from initComponents. For the CE and FDA images, a
     * missing property keeps the default icon, while a property whose file getFile cannot return,
     * or whose URL fails to load, removes the icon altogether.
     */
    private void applyAboutConfig() {
        
        if ( RebrandingManager.getInstance().isAvailable()) {

            // The main logo works differently: the property value goes straight to getFile with no
            // null check of its own, and a null file removes the logo icon.
            File aboutMainLogoImageFile = RebrandingManager.getInstance().getFile(RebrandingManager.getInstance().getProperty("aboutMainLogoImage")) ;
            if ( aboutMainLogoImageFile != null ) {
                try {
                    // The icon is loaded from the file's URL. Any exception on the way, such as a
                    // malformed URL from toURL, is caught, and the label is left without an icon.
                    ImageIcon imageIcon = new ImageIcon(aboutMainLogoImageFile.toURI().toURL()) ;
                    this.logoLabel.setIcon(imageIcon);                
                } catch ( Exception e ) {
                    this.logoLabel.setIcon(null) ;
                }
            } else {
                this.logoLabel.setIcon(null) ;
            }


            String aboutVersionInfo = RebrandingManager.getInstance().getProperty("aboutVersionInfo") ;
            if ( aboutVersionInfo != null ) {
                versionLabel.setText(aboutVersionInfo);
            }

            String aboutManufaturerDetails = RebrandingManager.getInstance().getProperty("aboutManufaturerDetails") ;
            if ( aboutManufaturerDetails != null ) {
                manufacturerDetailsLabel.setText(aboutManufaturerDetails);
            }

            String aboutManufaturerContact = RebrandingManager.getInstance().getProperty("aboutManufaturerContact") ;
            if ( aboutManufaturerContact != null ) {
                manufacturerContactLabel.setText(aboutManufaturerContact);
            }

            // This text is set even when the property is null, unlike the others, so a missing
            // property leaves the suite label with no text instead of the default.
            String aboutModulePartOfSuite = RebrandingManager.getInstance().getProperty("aboutModulePartOfSuite") ;
            suiteLabel.setText(aboutModulePartOfSuite);

            String aboutCEImage = RebrandingManager.getInstance().getProperty("aboutCEImage") ;
            // The CE image is replaced only when the property exists. If it exists but its file
            // cannot be found, the icon is cleared rather than falling back to the built-in mark.
            if ( aboutCEImage != null ) {        

                File aboutCEImageFile = RebrandingManager.getInstance().getFile(aboutCEImage) ;
                if ( aboutCEImageFile != null ) {
                    try {
                        ImageIcon imageIcon = new ImageIcon(aboutCEImageFile.toURI().toURL()) ;
                        this.ceMarkLabel.setIcon(imageIcon);                
                    } catch ( Exception e ) {
                        this.ceMarkLabel.setIcon(null) ;
                    }
                } else {
                    this.ceMarkLabel.setIcon(null) ;
                } 
            }

            String aboutCEStatement = RebrandingManager.getInstance().getProperty("aboutCEStatement") ;
            if ( aboutCEStatement != null ) {
                this.ceStatementLabel.setText(aboutCEStatement);                    
            }

            String aboutFDAImage = RebrandingManager.getInstance().getProperty("aboutFDAImage") ;
            if ( aboutFDAImage != null ) {        

                File aboutFDAImageFile = RebrandingManager.getInstance().getFile(aboutFDAImage) ;
                if ( aboutFDAImageFile != null ) {
                    try {
                        ImageIcon imageIcon = new ImageIcon(aboutFDAImageFile.toURI().toURL()) ;
                        this.fdaMarkLabel.setIcon(imageIcon);                
                    } catch ( Exception e ) {
                        this.fdaMarkLabel.setIcon(null) ;
                    }
                } else {
                    this.fdaMarkLabel.setIcon(null) ;
                } 
            }        

            String aboutFDAStatement = RebrandingManager.getInstance().getProperty("aboutFDAStatement") ;
            // A non-null FDA statement replaces the default. An empty one also blanks the caution
            // line below it. A null one keeps both default texts.
            if ( aboutFDAStatement != null ) {
                this.fdaStatementLabel.setText(aboutFDAStatement);                    

                if ( ( aboutFDAStatement == null ) || ( aboutFDAStatement.isEmpty()) ) {
                    cautionLabel.setText(null) ;
                }
            }

        }
    }
    
    /**
     * Fills the values that depend on the host and the running JVM, and builds the identifier
     * shown in udiValueLabel. The identifier joins a fixed prefix, a revision part built from two
     * numeric literals, a version part and the license code, then ends with one checksum character
     * taken from checksumAlphabet.
     */
    private void updateSystemInfo() {
        
        // Replaces the X.Y.Z placeholder in whatever text the label holds by now, default or
        // rebranded. A text without the placeholder is left unchanged.
        this.versionLabel.setText(StringUtils.replaceAll(this.versionLabel.getText(), "X.Y.Z", "10.0.2")) ;
        
        this.osNameValueLabel.setText(System.getProperty("os.name")); 
        this.osVersionValueLabel.setText(System.getProperty("os.version"));         
        // The division by 1048576 is integer division on longs and happens before the cast. So the
        // fraction is dropped: a maximum of 2,000,000,000 bytes gives 1907 rather than 1907.35 MB.
        this.maxHeapValueLabel.setText(FormatUtil.formatDouble((double) (Runtime.getRuntime().maxMemory() / 1048576L), 1) + " MB");
        // The JRE row shows the JVM version followed by the CPU architecture in parentheses.
        this.jreVersionValueLabel.setText(System.getProperty("java.version") + " (" + System.getProperty("os.arch") + ")");

        // UDI: Unique Device Identifier

        String buildVersion = String.format("%02d", 10) ;
        // %.6f turns 10.0002 into 10.000200. String.format uses the default locale, though, so
        // some locales write 10,000200 instead. The search below tries a dot first and then a
        // comma, so both forms give the fraction digits 000200.
        String buildDate = String.format("%.6f", 10.0002) ;

        int i = buildDate.indexOf(".") ;
        if ( i < 0 ) {
            i = buildDate.indexOf(",") ;
        }

        // If neither separator is found, the whole formatted string is kept as the revision
        // digits.
        if ( i >= 0 ) {
            buildDate = buildDate.substring(i + 1) ;
        }            

        // With these literals, buildVersion "10" is followed by the fraction digits "000200", so s
        // is "10000200".
        String s = buildVersion + buildDate ;      
        
        // The identifier is built by concatenation in a fixed order. Every character added here
        // counts toward the checksum below, so changing any piece or its order can change the
        // final character.
        String udi = "+B383" ;
        udi = udi + "REV" + s ;
        udi = udi + "0";
        udi = udi + "/"; // separator
        udi = udi + "$$7" + "10.0.2".toUpperCase();
        // The license code is the last variable part, so two installations with different codes
        // can end in different checksum characters.
        udi = udi + "/S" + DemoLicense.getLicenseCode();
        
        // calculate the checksum
        int checksum = 0 ;
        // Adds up each character's position in checksumAlphabet. For example, '+' adds 41, 'B'
        // adds 11, '$' adds 39, '/' adds 40 and a digit adds its own value. A character outside
        // the table, such as a lower-case letter, adds -1 as returned by alphabetIndex.
        for ( int i1 = 0; i1 < udi.length(); i1++ ) {
            char c = udi.charAt(i1) ;
            checksum = checksum + alphabetIndex(c) ;
        }
        
        // Reduces the sum to one slot of the 43-entry table. A sum of 100 gives 100 % 43 = 14,
        // which selects 'E'.
        checksum = checksum % checksumAlphabet.length ;
        char checksumChar = checksumAlphabet[checksum] ;
        // Position 38 is the space, and it is replaced by an underscore. A sum of 81 gives 81 % 43
        // = 38, so the identifier ends in '_'.
        if ( checksumChar == ' ' ) {
            checksumChar = '_' ;
        }
        udi = udi + checksumChar ;        
        
        // The asterisks are added only for display and take no part in the checksum.
        udiValueLabel.setText("*" + udi + "*");
    }
    
    /**
     * Ties each regulatory block to a Settings flag read once, when the dialog is built. The CE
     * mark and statement follow isCheckUpdates, the FDA mark, statement and caution follow
     * isSendStats, and the ANVISA mark and text follow isTrialMode. GroupLayout by default lays
     * out hidden components as if they were absent, so hidden blocks give up their height. A flag
     * that changes later does not affect a dialog that is already open.
     */
    private void updateVisibility() {
        
        ceMarkLabel.setVisible(Settings.getInstance().isCheckUpdates());
        ceStatementLabel.setVisible(Settings.getInstance().isCheckUpdates());        
        
        fdaMarkLabel.setVisible(Settings.getInstance().isSendStats());
        fdaStatementLabel.setVisible(Settings.getInstance().isSendStats());
        cautionLabel.setVisible(Settings.getInstance().isSendStats());      
        
        anvisaMarkLabel.setVisible(Settings.getInstance().isTrialMode());
        anvisaTextLabel.setVisible(Settings.getInstance().isTrialMode());
    }
    
    /**
     * Linear search through checksumAlphabet that returns the first matching position, or -1 when
     * the character is not in the table. Matching is exact, so 'b' is not found even though 'B' is
     * at 11.
     */
    private int alphabetIndex(char c) {
        
        for ( int i = 0; i < checksumAlphabet.length; i++ ) {
            if ( c == checksumAlphabet[i] ) {
                return i ;
            }
        }
        
        return -1 ;
    }
    
    /**
     * Creates every component, sets the default texts, icons and listeners, builds the GroupLayout
     * of contentPanel and packs the dialog. The later steps only change texts, icons and
     * visibility of what is created here.
     */
    private void initComponents() {
        placeholderLabel = new JLabel();
        contentPanel = new JPanel();
        logoLabel = new JLabel();
        versionLabel = new JLabel();
        headerSeparator = new JSeparator();
        manufacturerIconLabel = new JLabel();
        manufacturerDetailsLabel = new JLabel();
        manufacturerContactLabel = new JLabel();
        serialNumIconLabel = new JLabel();
        serialLabel = new JLabel();
        serialValueLabel = new JLabel();
        notForResaleLabel = new JLabel();
        manualIconLabel = new JLabel();
        manualTextLabel = new JLabel();
        suiteLabel = new JLabel();
        ceMarkLabel = new JLabel();
        ceStatementLabel = new JLabel();
        fdaMarkLabel = new JLabel();
        fdaStatementLabel = new JLabel();
        systemSeparator = new JSeparator();
        systemInfoLabel = new JLabel();
        osNameLabel = new JLabel();
        osNameValueLabel = new JLabel();
        osVersionLabel = new JLabel();
        osVersionValueLabel = new JLabel();
        maxHeapLabel = new JLabel();
        maxHeapValueLabel = new JLabel();
        jreVersionLabel = new JLabel();
        jreVersionValueLabel = new JLabel();
        okButton = new JButton();
        cautionLabel = new JLabel();
        udiCaptionLabel = new JLabel();
        udiValueLabel = new JLabel();
        anvisaMarkLabel = new JLabel();
        anvisaTextLabel = new JLabel();
        udiSpacerLabel = new JLabel();

        placeholderLabel.setText("jLabel1");

        // With DISPOSE_ON_CLOSE, both the window's close control and the OK button end in dispose.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getMessage("aboutFrame.frameTitle"));
        setResizable(false);
        // Every size change of the content panel goes to onResized, which packs and re-centers the
        // dialog.
        contentPanel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                onResized(evt);
            }
        });

        logoLabel.setIcon(new ImageIcon(getClass().getResource("/it/drarivo/imageviewer/images/RELogo.png"))); // NOI18N

        // This default text holds the X.Y.Z placeholder that updateSystemInfo replaces. A
        // rebranded aboutVersionInfo, if present, replaces this text first.
        versionLabel.setText("<html> <strong>RemotEye Viewer, version X.Y.Z</strong><br/>Diagnostic web DICOM viewer<br/>Copyright (c) 2002-2024 - Examplesoft<br/></html>");

        // The icons below are first set from a PNG resource on the class path and then replaced by
        // an SVG icon scaled to the toolbar size, so the SVG is the icon actually shown.
        manufacturerIconLabel.setIcon(new ImageIcon(getClass().getResource("/it/drarivo/imageviewer/images/Manufacturer.png")));

        SVGIcon svgIcon = SwingUtils.loadSvgIcon("Manufacturer.svg");        
        SwingUtils.resizeSvgIcon(svgIcon, SwingUtils.getToolbarSize());        
        manufacturerIconLabel.setIcon(svgIcon);

        manufacturerDetailsLabel.setText("<html>\nExamplesoft s.r.l.<br/>\nVia Esempio, 1<br/>\n00000 - Example City<br/>\nItaly</html>");

        manufacturerContactLabel.setText("<html>\nContact Examplesoft at:<br/>\n<a href='mailto:info@examplesoft.example'>info@examplesoft.example</a><br/>\n<a href='https://www.examplesoft.example'>https://www.examplesoft.example<br/>\n</html>");

        serialNumIconLabel.setIcon(new ImageIcon(getClass().getResource("/it/drarivo/imageviewer/images/SerialNum.png"))); // NOI18N

        svgIcon = SwingUtils.loadSvgIcon("SerialNum.svg");        
        SwingUtils.resizeSvgIcon(svgIcon, SwingUtils.getToolbarSize());        
        serialNumIconLabel.setIcon(svgIcon);

        serialLabel.setText(Messages.getPrimaryLogger().getMessage("aboutFrame.swSerialLabel"));

        serialValueLabel.setText("<>");

        // Maps the demo level to a type word. Levels 1 or 2 give Demo, 4 gives Temporary Full, 8
        // gives Full, and any other value, such as 0 or 3, keeps None. For example, level 4 with
        // license code ABC shows "ABC [Temporary Full]".
        String licenseType = "None" ;
        if ( ( DemoLicense.getDemoLevel() == 1 ) || ( DemoLicense.getDemoLevel() == 2 ) ) {
            licenseType = "Demo" ;
        } else if ( DemoLicense.getDemoLevel() == 4 ) {
           licenseType = "Temporary Full"; 
        } else if ( DemoLicense.getDemoLevel() == 8 ) {
           licenseType = "Full"; 
        }
        
        serialValueLabel.setText(DemoLicense.getLicenseCode() + " [" + licenseType + "]");

        // ORs bold into the current style instead of replacing it, so an italic base font stays
        // italic as well as bold.
        notForResaleLabel.setFont(notForResaleLabel.getFont().deriveFont(notForResaleLabel.getFont().getStyle() | Font.BOLD));        
        notForResaleLabel.setForeground(Color.red);        
        notForResaleLabel.setText("*** NOT FOR RESALE ***");  
        
        // The red warning is visible only when the license reports feature 1.
        if ( DemoLicense.hasFeature(1)) {
            notForResaleLabel.setVisible(true) ;
        } else {
            notForResaleLabel.setVisible(false) ;
        }

        manualIconLabel.setIcon(new ImageIcon(getClass().getResource("/it/drarivo/imageviewer/images/ReadManualBeforeUse.png"))); // NOI18N
        
        svgIcon = SwingUtils.loadSvgIcon("ReadManualBeforeUse.svg");        
        SwingUtils.resizeSvgIcon(svgIcon, SwingUtils.getToolbarSize());        
        manualIconLabel.setIcon(svgIcon);
                
        manualTextLabel.setText(Messages.getPrimaryLogger().getMessage("aboutFrame.readManualBeforeUseLabel"));

        suiteLabel.setText("<html>RemotEye Viewer is part of the <b>RemotEye Suite</b> product.</html>");

        ceMarkLabel.setIcon(new ImageIcon(getClass().getResource("/it/drarivo/imageviewer/images/CEMark.png"))); // NOI18N

        svgIcon = SwingUtils.loadSvgIcon("CEMark.svg");        
        SwingUtils.resizeSvgIcon(svgIcon, SwingUtils.getToolbarSize());        
        ceMarkLabel.setIcon(svgIcon);

        ceStatementLabel.setText("<html>" +
                " According to the classification rules stated in Annex VIII of the Regulation (EU) 2017/745 of the European Parliament and of the Council, RemotEye Viewer is a class IIa medical device. RemotEye Viewer satisfies the requirements for bearing the CE mark on its labeling. "+
                "</html>");

        fdaMarkLabel.setIcon(new ImageIcon(getClass().getResource("/it/drarivo/imageviewer/images/FDAMark.png"))); // NOI18N

        svgIcon = SwingUtils.loadSvgIcon("FDAMark.svg");        
        SwingUtils.resizeSvgIcon(svgIcon, SwingUtils.getToolbarSize());        
        fdaMarkLabel.setIcon(svgIcon);

        fdaStatementLabel.setText("<html>\n" +
                "According to the FDA classification rules, RemotEye Viewer is a 'Picture archiving and communications system' (class II medical device). It obtained 510(k)-clearance from FDA (K141061). Examplesoft satisfies the requirements stated by the FDA for manufacturers of medical devices, including Establishment Registration, Device Listing, U.S. Agent and Quality Systems (QS) regulation (21 CFR Part 820).\n" +
                "</html>");
        fdaStatementLabel.setVerticalTextPosition(SwingConstants.TOP);

        systemInfoLabel.setText("<html><b>System information</b></html>");

        osNameLabel.setText("OS name:");

        osVersionLabel.setText("OS version:");

        maxHeapLabel.setText("Max heap size:");

        jreVersionLabel.setText("JRE version:");

        okButton.setText("OK");
        // OK goes through closeDialog, which disposes the dialog just as the window's close
        // control does.
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeDialog(evt);
            }
        });

        cautionLabel.setText("Caution: U.S. federal law restricts this device to sale by or on the order of a physician.");

        udiCaptionLabel.setText("UDI:");

        // The "-" stays here until updateSystemInfo writes the computed identifier. It is still
        // shown if an earlier step throws.
        udiValueLabel.setText("-");
        udiValueLabel.setToolTipText("");

        anvisaMarkLabel.setIcon(new ImageIcon(getClass().getResource("/it/drarivo/imageviewer/images/ANVISAMark.png")));

        svgIcon = SwingUtils.loadSvgIcon("ANVISAMark.svg");        
        SwingUtils.resizeSvgIcon(svgIcon, SwingUtils.getToolbarSize());        
        anvisaMarkLabel.setIcon(svgIcon);

        anvisaTextLabel.setText("<html>\n" +
                "RemotEye Viewer is registered at ANVISA Brazil with the number 81814250001 as a Class II Medical Device, according to the rules stated in the RDC 185/2001.\n" +
                "</html>");
        anvisaTextLabel.setVerticalTextPosition(SwingConstants.TOP);

        // The statement labels are added with a preferred width of 0 and an unbounded maximum. So
        // their long HTML texts do not set the dialog width; they take the width the other rows
        // give them and wrap inside it.
        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        // Horizontally, one column between the container gaps holds the rows: separators,
        // icon-and-text rows with 18-pixel gaps, a right-aligned OK button 100 pixels wide, and
        // the system grid with 50-pixel gaps between its two label/value pairs. The caution and
        // UDI row keeps a stretchable filler with a preferred width of 306.
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(contentPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(systemSeparator)
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(fdaMarkLabel)
                                .addComponent(udiSpacerLabel))
                            .addGap(18, 18, 18)
                            .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(fdaStatementLabel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(cautionLabel)
                                        .addGroup(contentPanelLayout.createSequentialGroup()
                                            .addComponent(udiCaptionLabel)
                                            .addGap(18, 18, 18)
                                            .addComponent(udiValueLabel)))
                                    .addGap(0, 306, Short.MAX_VALUE))))
                        .addComponent(headerSeparator)
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addComponent(ceMarkLabel)
                            .addGap(18, 18, 18)
                            .addComponent(ceStatementLabel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                        .addGroup(Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(systemInfoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addComponent(manufacturerIconLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(manufacturerDetailsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGap(50, 50, 50)
                                    .addComponent(manufacturerContactLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(serialNumIconLabel)
                                        .addComponent(manualIconLabel))
                                    .addGap(18, 18, 18)
                                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(manualTextLabel)
                                        .addGroup(contentPanelLayout.createSequentialGroup()
                                            .addComponent(serialLabel)
                                            .addGap(18, 18, 18)
                                            .addComponent(serialValueLabel)
                                            .addGap(18, 18, 18)
                                            .addComponent(notForResaleLabel))
                                        .addComponent(suiteLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addComponent(logoLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(versionLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addComponent(osNameLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(osNameValueLabel)
                                    .addGap(50, 50, 50)
                                    .addComponent(maxHeapLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(maxHeapValueLabel))
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addComponent(osVersionLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(osVersionValueLabel)
                                    .addGap(50, 50, 50)
                                    .addComponent(jreVersionLabel)
                                    .addGap(18, 18, 18)
                                    .addComponent(jreVersionValueLabel)))
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addComponent(anvisaMarkLabel)
                            .addGap(18, 18, 18)
                            .addComponent(anvisaTextLabel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
                    .addContainerGap())
        );

        // linkSize gives the listed components one shared width so that columns line up across
        // rows. Here it covers the two value labels of the right-hand system column.
        contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, maxHeapValueLabel, jreVersionValueLabel);

        // The three icons share one width, so their texts start at the same x.
        contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, manufacturerIconLabel, manualIconLabel, serialNumIconLabel);

        contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, osNameValueLabel, osVersionValueLabel);

        contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, osNameLabel, osVersionLabel);

        contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, maxHeapLabel, jreVersionLabel);

        // The mark icons and the empty udiSpacerLabel share one width. This puts the caution line
        // and the UDI caption at the same x as the regulatory statements.
        contentPanelLayout.linkSize(SwingConstants.HORIZONTAL, anvisaMarkLabel, ceMarkLabel, fdaMarkLabel, udiSpacerLabel);

        // From the top, the vertical order is: logo and version, header separator, manufacturer,
        // serial, manual, suite, CE, FDA with caution, ANVISA, UDI, system separator and grid.
        // Last comes a gap of at least 18 pixels that stretches to take any spare height above the
        // OK button.
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(contentPanelLayout.createSequentialGroup()
                    .addGap(18, 18, 18)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(versionLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(logoLabel))
                    .addGap(18, 18, 18)
                    .addComponent(headerSeparator, GroupLayout.PREFERRED_SIZE, 9, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(contentPanelLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(manufacturerDetailsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(manufacturerContactLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addComponent(manufacturerIconLabel))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(contentPanelLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(serialLabel)
                            .addComponent(serialValueLabel)
                            .addComponent(notForResaleLabel))
                        .addComponent(serialNumIconLabel))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(manualTextLabel)
                        .addComponent(manualIconLabel))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addComponent(suiteLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(ceMarkLabel)
                        .addComponent(ceStatementLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(fdaMarkLabel)
                        .addComponent(fdaStatementLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(cautionLabel)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(anvisaMarkLabel)
                        .addComponent(anvisaTextLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGap(18, 18, 18)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(udiCaptionLabel)
                        .addComponent(udiValueLabel)
                        .addComponent(udiSpacerLabel))
                    .addGap(18, 18, 18)
                    .addComponent(systemSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addComponent(systemInfoLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(osNameLabel)
                        .addComponent(osNameValueLabel)
                        .addComponent(maxHeapLabel)
                        .addComponent(maxHeapValueLabel))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addComponent(osVersionLabel)
                        .addComponent(osVersionValueLabel)
                        .addComponent(jreVersionLabel)
                        .addComponent(jreVersionValueLabel))
                    .addGap(18, 18, Short.MAX_VALUE)
                    .addComponent(okButton)
                    .addContainerGap())
        );

        // Vertical links give each icon and its text one shared height, so an icon stays level
        // with a text that wraps over several lines.
        contentPanelLayout.linkSize(SwingConstants.VERTICAL, notForResaleLabel, serialNumIconLabel, serialLabel, serialValueLabel);

        contentPanelLayout.linkSize(SwingConstants.VERTICAL, manualIconLabel, manualTextLabel);

        contentPanelLayout.linkSize(SwingConstants.VERTICAL, maxHeapLabel, maxHeapValueLabel, jreVersionLabel, jreVersionValueLabel, osNameLabel, osNameValueLabel, osVersionLabel, osVersionValueLabel);

        contentPanelLayout.linkSize(SwingConstants.VERTICAL, ceMarkLabel, ceStatementLabel);

        contentPanelLayout.linkSize(SwingConstants.VERTICAL, fdaMarkLabel, fdaStatementLabel);

        contentPanelLayout.linkSize(SwingConstants.VERTICAL, logoLabel, versionLabel);

        contentPanelLayout.linkSize(SwingConstants.VERTICAL, anvisaMarkLabel, anvisaTextLabel);

        // The spacer has no text. Linking it here and in the horizontal mark group lets it hold
        // the width of the mark column in the UDI row.
        contentPanelLayout.linkSize(SwingConstants.VERTICAL, udiSpacerLabel, udiCaptionLabel, udiValueLabel);

        ceStatementLabel.getAccessibleContext().setAccessibleName("");
        fdaStatementLabel.getAccessibleContext().setAccessibleName("");

        // The content pane holds only contentPanel, which fills it in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sets the dialog to its preferred layout size, and the constructor centers it
        // afterwards.
        pack();
    }

    /**
     * Handler for the OK button; the event is not used.
     */
    private void closeDialog(ActionEvent evt) {
        
        dispose() ;
    }

    /**
     * pack recomputes the dialog size, for example after wrapped HTML labels change height.
     * revalidate then lays out the components again, and centerDialog moves the resized dialog
     * back to the center. If pack changes the panel size again, this listener runs once more, and
     * it stops once the size no longer changes.
     */
    private void onResized(ComponentEvent evt) {

        this.pack();        
        this.revalidate() ;
        
        SwingUtils.centerDialog(this) ;
        
        this.repaint() ;
    }

    /**
     * Components created in initComponents. They are null until it runs, so the other setup
     * methods must come after it.
     */
    private JLabel anvisaMarkLabel;
    private JLabel anvisaTextLabel;
    private JLabel ceMarkLabel;
    private JLabel ceStatementLabel;
    private JLabel fdaMarkLabel;
    private JLabel fdaStatementLabel;
    private JLabel cautionLabel;
    private JLabel maxHeapLabel;
    private JLabel maxHeapValueLabel;
    private JLabel placeholderLabel;
    private JLabel jreVersionLabel;
    private JLabel jreVersionValueLabel;
    private JPanel contentPanel;
    private JLabel manufacturerIconLabel;
    private JLabel manufacturerDetailsLabel;
    private JLabel manufacturerContactLabel;
    private JLabel logoLabel;
    private JLabel notForResaleLabel;
    private JButton okButton;
    private JLabel osNameLabel;
    private JLabel osNameValueLabel;
    private JLabel osVersionLabel;
    private JLabel osVersionValueLabel;
    private JLabel suiteLabel;
    private JLabel manualIconLabel;
    private JLabel manualTextLabel;
    private JLabel serialNumIconLabel;
    private JLabel serialLabel;
    private JLabel serialValueLabel;
    private JSeparator systemSeparator;
    private JLabel systemInfoLabel;
    private JSeparator headerSeparator;
    private JLabel udiSpacerLabel;
    private JLabel udiCaptionLabel;
    private JLabel udiValueLabel;
    private JLabel versionLabel;
}
