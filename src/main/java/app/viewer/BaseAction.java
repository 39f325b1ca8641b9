package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.event.MenuEvent;

/**
 * Actions are ordered by guiOrderHint only; equal hints, or comparison with a non-BaseAction, give
 * 0.
 */
public abstract class BaseAction extends AbstractAction implements Cloneable, Comparable {

	private static final HashMap<String, Icon> smallIconCache = new HashMap<String, Icon>();

	private static final HashSet<String> smallIconLoaded = new HashSet<String>();

	private static final HashMap<String, Icon> mediumIconCache = new HashMap<String, Icon>();

	private static final HashSet<String> mediumIconLoaded = new HashSet<String>();

	private static final HashMap<String, Icon> largeIconCache = new HashMap<String, Icon>();

	private static final HashSet<String> largeIconLoaded = new HashSet<String>();

	/**
	 * Keys of this set are generic ids, so disabling "normalPrint" also disables "normalPrint[1]".
	 */
	private static final HashSet<String> globallyDisabledActions = new HashSet<String>();

	/**
	 * Indica se l'icona small e' gia' stata cercata
	 */
	protected boolean smallIconResolved = false;

	/**
	 * Indica se l'icona large e' gia' stata cercata
	 */
	protected boolean largeIconResolved = false;

	/**
	 * Indica se sono state impostati i valori non translatable delle proprieta' di default come nome descrizione icona
	 * etc
	 */
	protected boolean actionPropsLoaded = false;

	/**
	 * Valore intero utilizzato per ordinare la lista delle azioni in una interfaccia utente. Valori bassi di default
	 * fanno comparire in posizioni piu' alte
	 */
	protected int guiOrderHint = 0;

	/**
	 * Indica se l'azione supporta o no la sua associazione a combinazioni di tasti
	 */
	protected boolean supportsKeyBinding = true;

	/**
	 * Indica se l'azione supporta o no la sua associazione a dei bottoni nella toolbar
	 */
	protected boolean supportsToolbarButton = true;

	/**
	 * Indica se la feature e' attiva o no
	 */
	protected boolean featureActive = true;

	/**
	 * Indica il tipo di bottoni associato a questa azione
	 */
	protected int assocButtonType = 0;

	public BaseAction(String actionID) {

		putValue("actionID", actionID);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		return super.clone();
	}

	@ActionAttributes(isAction = false)
	public abstract void populateDropdownMenu(AbstractButton parentComponent);

	@ActionAttributes(isAction = false)
	public abstract void onDropdownMenuSelected(AbstractButton parentComponent, MenuEvent event);

	@ActionAttributes(isAction = false)
	public abstract void onDropdownMenuCanceled(AbstractButton parentComponent, MenuEvent event);

	@ActionAttributes(isAction = false)
	public abstract void onDropdownMenuDeselected(AbstractButton parentComponent, MenuEvent event);

	/**
	 * Copia gli attributi principali delle annotazioni di metodo nell'azione
	 * 
	 * @param other
	 */
	public void copyMainAttributesFrom(BaseAction other) {

		guiOrderHint = other.guiOrderHint;
		supportsKeyBinding = other.supportsKeyBinding;
		supportsToolbarButton = other.supportsToolbarButton;
		featureActive = other.featureActive;
		assocButtonType = other.assocButtonType;
	}

	@Override
	public int compareTo(Object obj) {

		if (!(obj instanceof BaseAction)) {

			return 0;
		}

		if (getGuiOrderHint() < ((BaseAction) obj).getGuiOrderHint()) {

			return -1;

		} else if (getGuiOrderHint() > ((BaseAction) obj).getGuiOrderHint()) {

			return 1;

		} else {

			return 0;
		}
	}

	public boolean isActionPropsLoaded() {
		return actionPropsLoaded;
	}

	public int getGuiOrderHint() {
		return guiOrderHint;
	}

	public boolean isSupportsKeyBinding() {
		return supportsKeyBinding;
	}

	public boolean isSupportsToolbarButton() {
		return supportsToolbarButton;
	}

	public boolean isFeatureActive() {
		return featureActive;
	}

	public int getAssocButtonType() {
		return assocButtonType;
	}

	public void setGuiOrderHint(int guiOrderHint) {
		this.guiOrderHint = guiOrderHint;
	}

	public void setSupportsKeyBinding(boolean supportsKeyBinding) {
		this.supportsKeyBinding = supportsKeyBinding;
	}

	public void setSupportsToolbarButton(boolean supportsToolbarButton) {
		this.supportsToolbarButton = supportsToolbarButton;
	}

	public void setFeatureActive(boolean featureActive) {
		this.featureActive = featureActive;
	}

	public void setAssocButtonType(int assocButtonType) {
		this.assocButtonType = assocButtonType;
	}

	/**
	 * Aggiunge l'azione all'insieme globale delle azioni disabilitate: le azioni presenti nell'insieme risultano non
	 * abilitate
	 * 
	 * @param actionID
	 */
	public static void addGloballyDisabledAction(String actionID) {

		globallyDisabledActions.add(actionID);
	}

	/**
	 * Rimuove l'azione dall'insieme globale delle azioni disabilitate
	 * 
	 * @param actionID
	 */
	public static void removeGloballyDisabledAction(String actionID) {

		globallyDisabledActions.remove(actionID);
	}

	/**
	 * 
	 * @param actionID
	 * @return true se l'azione e' stata disabilitata logicamente tramite addGloballyDisabledAction
	 */
	public static boolean isDisabledGlobally(String actionID) {

		return globallyDisabledActions.contains(actionID);
	}

	/**
	 * 
	 * @return true se l'azione e' stata disabilitata logicamente tramite addGloballyDisabledAction
	 */
	public boolean isDisabledGlobally() {

		if (globallyDisabledActions.contains(getGenericID())) {

			return true;
		}

		return false;
	}

	/**
	 * A globally disabled action reports disabled regardless of its own enabled flag, but no
	 * property change is fired when the set changes.
	 */
	@Override
	public boolean isEnabled() {

		if (isDisabledGlobally()) {

			return false;
		}

		return super.isEnabled();
	}

	/**
	 * Segna tutte le icone in cache per il ridimensionamento al prossimo accesso e svuota l'insieme delle azioni
	 * disabilitate globalmente
	 */
	public static void resetStaticMembers() {

		// The loaded sets here mark icons that need a resize on next access, not icons already
		// loaded; resetting fills them with every cached key.
		synchronized (smallIconCache) {

			smallIconLoaded.clear();

			for (String current : smallIconCache.keySet()) {

				smallIconLoaded.add(current);
			}
		}

		synchronized (mediumIconCache) {

			mediumIconLoaded.clear();

			for (String current : mediumIconCache.keySet()) {

				mediumIconLoaded.add(current);
			}
		}

		synchronized (largeIconCache) {

			largeIconLoaded.clear();

			for (String current : largeIconCache.keySet()) {

				largeIconLoaded.add(current);
			}
		}

		// This set is cleared without a lock, unlike the icon caches.
		globallyDisabledActions.clear();
	}

	public String getID() {

		return (String) getValue("actionID");
	}

	/**
	 * Sarebbe l'ID meno l'indice se e' stato ridenominato: utile se serve accedere a chiavi di traduzione Esempio:
	 * normalPrint e normalPrint[1] restituiscono entrambi normalPrint
	 * 
	 * @return
	 */
	public String getGenericID() {

		String currID = getID();

		// Everything from the first "[" on is dropped, for example "normalPrint[1]" gives
		// "normalPrint"; an id with no bracket is returned as is.
		int idx = currID.indexOf("[");

		if (idx >= 0) {

			currID = currID.substring(0, idx);
		}

		return currID;
	}

	public String getKeyBindDescr() {

		// The description falls back from the translation key to the short description, then the
		// name, then the raw id, skipping null or empty values.
		String descr = Messages.getPrimaryLogger().getString("action." + getGenericID() + ".keyBindDescr");

		if (descr == null || descr.isEmpty()) {

			descr = (String) getValue("ShortDescription");

			if (descr == null || descr.isEmpty()) {

				descr = (String) getValue("Name");

				if (descr == null || descr.isEmpty()) {

					descr = getID();
				}
			}
		}

		return descr;
	}

	public static Icon loadIconFromActionID(String actionID) throws URISyntaxException, IOException {

		Icon ret = null;

		// A direct SVG takes precedence; otherwise a ".svg.link" file whose first line names
		// another resource in the images folder is followed once.
		URL iconResUrl = SwingUtils.class.getResource("/it/drarivo/imageviewer/images/action." + actionID + ".svg");
		URL iconLinkResUrl = SwingUtils.class
				.getResource("/it/drarivo/imageviewer/images/action." + actionID + ".svg.link");

		if (iconResUrl != null) {

			ret = SwingUtils.createSvgIcon(iconResUrl.toURI());

		} else if (iconLinkResUrl != null) {

			InputStream iconLinkStream = iconLinkResUrl.openStream();
			InputStreamReader iconLinkReader = new InputStreamReader(iconLinkStream);
			BufferedReader iconLinkBReader = new BufferedReader(iconLinkReader);
			String targetIconResource = iconLinkBReader.readLine();

			iconLinkBReader.close();
			iconLinkReader.close();
			iconLinkStream.close();

			// An empty link file makes readLine return null, so the lookup path ends in "null" and
			// normally finds nothing, leaving the result null.
			iconResUrl = SwingUtils.class.getResource("/it/drarivo/imageviewer/images/" + targetIconResource);

			if (iconResUrl != null) {

				ret = SwingUtils.createSvgIcon(iconResUrl.toURI());
			}
		}

		return ret;
	}

	/**
	 * Restituisce l'icona small associata all'azione
	 * 
	 * @param actionID
	 * @return
	 */
	public static Icon getSmallIcon(String actionID) {

		Icon ret = null;

		synchronized (smallIconCache) {

			ret = smallIconCache.get(actionID);

			// A cached icon is resized only once after a reset, then dropped from the pending set
			// so later calls skip the resize.
			if (ret != null && smallIconLoaded.contains(actionID)) {

				// Forza il ridimensionamento della icona
				SwingUtils.resizeSvgIcon((SVGIcon) ret, SwingUtils.getButtonSize());

				smallIconLoaded.remove(actionID);
			}
		}

		// Loading happens outside the lock, so two threads may both load the same icon; the last
		// put wins.
		if (ret == null) {

			try {

				ret = loadIconFromActionID(actionID);

				if (ret != null) {

					SwingUtils.resizeSvgIcon((SVGIcon) ret, SwingUtils.getButtonSize());

					synchronized (smallIconCache) {

						smallIconCache.put(actionID, ret);
					}
				}

			} catch (Exception ex) {

				ret = null;
			}
		}

		return ret;
	}

	/**
	 * Restituisce l'icona medium associata all'azione
	 * 
	 * @param actionID
	 * @return
	 */
	public static Icon getMediumIcon(String actionID) {

		Icon ret = null;

		synchronized (mediumIconCache) {

			ret = mediumIconCache.get(actionID);

			if (ret != null && mediumIconLoaded.contains(actionID)) {

				// Forza il ridimensionamento della icona
				SwingUtils.resizeSvgIcon((SVGIcon) ret, SwingUtils.getLargeButtonSize());

				mediumIconLoaded.remove(actionID);
			}
		}

		if (ret == null) {

			try {

				ret = loadIconFromActionID(actionID);

				if (ret != null) {

					SwingUtils.resizeSvgIcon((SVGIcon) ret, SwingUtils.getLargeButtonSize());

					synchronized (mediumIconCache) {

						mediumIconCache.put(actionID, ret);
					}
				}

			} catch (Exception ex) {

				ret = null;
			}
		}

		return ret;
	}

	/**
	 * Restituisce l'icona large associata all'azione
	 * 
	 * @param actionID
	 * @return
	 */
	public static Icon getLargeIcon(String actionID) {

		Icon ret = null;

		synchronized (largeIconCache) {

			ret = largeIconCache.get(actionID);

			if (ret != null && largeIconLoaded.contains(actionID)) {

				// Forza il ridimensionamento della icona
				SwingUtils.resizeSvgIcon((SVGIcon) ret, SwingUtils.getToolbarSize());

				largeIconLoaded.remove(actionID);
			}
		}

		if (ret == null) {

			try {

				ret = loadIconFromActionID(actionID);

				if (ret != null) {

					SwingUtils.resizeSvgIcon((SVGIcon) ret, SwingUtils.getToolbarSize());

					synchronized (largeIconCache) {

						largeIconCache.put(actionID, ret);
					}
				}

			} catch (Exception ex) {

				ret = null;
			}
		}

		return ret;
	}

	public void loadActionPropertiesFromID() {

		String genericID = getGenericID();

		String localizedName = Messages.getPrimaryLogger().getString("action." + genericID + ".name");
		String localizedShortDescr = Messages.getPrimaryLogger().getString("action." + genericID + ".shortDescr");
		String localizedNameAndShortDescr = Messages.getPrimaryLogger()
				.getString("action." + genericID + ".nameAndShortDescr");

		// The combined text is applied first so a separate name or short description, when
		// present, overrides it.
		if (localizedNameAndShortDescr != null) {

			putValue(NAME, localizedNameAndShortDescr);
			putValue(SHORT_DESCRIPTION, localizedNameAndShortDescr);
		}

		if (localizedName != null) {

			putValue(NAME, localizedName);
		}

		if (localizedShortDescr != null) {

			putValue(SHORT_DESCRIPTION, localizedShortDescr);
		}

		actionPropsLoaded = true;
	}

	/**
	 * Override di getValue: se richiedo l'icona e nei valori questa e' null allora provo a caricarla tramite l'ID della
	 * azione
	 */
	@Override
	public Object getValue(String key) {

		switch (key) {

		case SMALL_ICON:
		case "InitialSmallIconKey":

			// An icon already set explicitly counts as resolved, so the id-based lookup never
			// replaces it.
			if (super.getValue(SMALL_ICON) != null || super.getValue("InitialSmallIconKey") != null) {

				smallIconResolved = true;
			}

			if (!smallIconResolved) {

				Icon icon = getSmallIcon(getGenericID());

				if (icon != null) {

					putValue(SMALL_ICON, icon);
					putValue("InitialSmallIconKey", icon);
				}

				// The flag is set even when no icon is found, so a failed lookup is not repeated
				// on every getValue.
				smallIconResolved = true;
			}

			break;

		case "SwingLargeIconKey":
		case "InitialLargeIconKey":

			if (super.getValue("SwingLargeIconKey") != null || super.getValue("InitialLargeIconKey") != null) {

				largeIconResolved = true;
			}

			if (!largeIconResolved) {

				Boolean forceSmallIcons = (Boolean) super.getValue("LargeForcedToSmallKey");

				Icon icon = null;

				// When LargeForcedToSmallKey is true the large slots receive the small-sized icon.
				if (forceSmallIcons != null && forceSmallIcons == true) {

					icon = getSmallIcon(getGenericID());

				} else {

					icon = getLargeIcon(getGenericID());
				}

				if (icon != null) {

					putValue("SwingLargeIconKey", icon);
					putValue("InitialLargeIconKey", icon);
				}

				largeIconResolved = true;
			}

			break;
		}

		return super.getValue(key);
	}

	/**
	 * Copia solo la localizzazione e le icone
	 * 
	 * @param from
	 */
	public void copyPropertiesFrom(BaseAction from) {

		if (from != null) {

			// Override/Change localized and non-translatable properties
			putValue(NAME, from.getValue(NAME));

			putValue(SHORT_DESCRIPTION, from.getValue(SHORT_DESCRIPTION));
			putValue(SMALL_ICON, from.getValue(SMALL_ICON));
			putValue(LARGE_ICON_KEY, from.getValue(LARGE_ICON_KEY));
		}
	}
}
