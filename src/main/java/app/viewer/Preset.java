/*
 * Wraps one of three preset kinds chosen by an int type code, keeping only the field that kind
 * uses and setting the others to null or empty strings. equals compares the type first and then
 * only that field. toString and getDisplayName build the shown text from messages looked up
 * through Messages.
 */
package app.viewer;

/**
 *
 *  Represents a preset (viewer screen, user view or user stage) or type 0 for "none".
 * 
 */
public class Preset   {

    private String 		viewName, stageName;
    private ViewConfig 	data;

    private int			type = TYPE_NONE;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_VIEWER_SCREEN = 1;
    public static final int TYPE_USER_VIEW = 2;
    public static final int TYPE_USER_PRESENTATION_STATE = 3;

    /**
     * passData must match the type: a ViewConfig for TYPE_VIEWER_SCREEN, or a String for the two
     * user types, otherwise the cast throws ClassCastException. Any other passType, such as 7, is
     * stored as TYPE_NONE with every field empty, so getType never returns an unknown code.
     */
    public Preset(Object passData, int passType) {

        switch( passType ) {
            case Preset.TYPE_VIEWER_SCREEN:
                type = passType;

                data = (ViewConfig)passData;
                viewName = "";
                stageName = "";
                break;

            case Preset.TYPE_USER_VIEW:
                type = passType;

                data = null;
                viewName = (String)passData;
                stageName = "";
                break;

            case Preset.TYPE_USER_PRESENTATION_STATE:
                type = passType;

                data = null;
                viewName = "";
                stageName = (String)passData;
                break;

            default:
                type = Preset.TYPE_NONE;
                data = null;
                viewName = "";
                stageName = "";
                break;
        }

    }

    public int getType() {
        return type;
    }

    public ViewConfig getData() {
        return data;
    }

    public String getViewName() {
        return viewName;
    }

    public String getStageName() {
        return stageName;
    }

    /**
     * Any two TYPE_NONE presets are equal. User views named "A" and "A" are equal, but a user view
     * and a stage with the same name are not, because their types differ.
     */
    public boolean equals( Object o ) {
        if( !( o instanceof Preset ) )
            return false;

        Preset d = (Preset)o;

        if( type != d.type )
            return false;

        switch( type ) {
            case TYPE_NONE:
                return true;

            case TYPE_VIEWER_SCREEN:
                return data.equals( d.data );

            case TYPE_USER_VIEW:
                return viewName.equals( d.viewName );

            case TYPE_USER_PRESENTATION_STATE:
                return stageName.equals( d.stageName );

            default:
                return false;
        }
    }

    /**
     * Produces the same texts as getDisplayName, wrapped in html tags, with user view and stage
     * names in bold.
     */
    public String toString() {
        switch( type ) {
            case TYPE_NONE:
                return Messages.getPrimaryLogger().getMessage( "display.noPreset" );

            case TYPE_VIEWER_SCREEN:
                data.getProtocol();

                return"<html>" + data.getViewName() + "</html>";

            case TYPE_USER_VIEW:
                return "<html>" + Messages.getPrimaryLogger().getMessage( "display.usView" ) + " [<b>" + this.viewName + "</b>]</html>";

            case TYPE_USER_PRESENTATION_STATE:
                return "<html>" + Messages.getPrimaryLogger().getMessage( "display.usStage" ) + " [<b>" + stageName + "</b>]</html>";

            default:
                return Messages.getPrimaryLogger().getMessage( "display.unknownPreset" );
        }
    }

    /**
     * For TYPE_VIEWER_SCREEN the name comes from the ViewConfig. The user types put a looked-up
     * label before the bracketed name, as in the label followed by " [Chest]".
     */
    public String getDisplayName() {
        switch( type ) {
            case TYPE_NONE:
                return Messages.getPrimaryLogger().getMessage( "display.noPreset" );

            case TYPE_VIEWER_SCREEN:
                return data.getViewName();

            case TYPE_USER_VIEW:
                return Messages.getPrimaryLogger().getMessage( "display.usView" ) + " [" + viewName + "]";

            case TYPE_USER_PRESENTATION_STATE:
                return Messages.getPrimaryLogger().getMessage( "display.usStage" ) + " [" + stageName + "]";

            default:
                return Messages.getPrimaryLogger().getMessage( "display.unknownPreset" );
        }
    }
}
