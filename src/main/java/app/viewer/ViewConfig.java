/*
 * Keeps one named view layout of a hanging protocol: the series grid size, two hanging flags, and
 * per-panel hanging rules. The setters call the parent protocol's fireViewAdded only when a value
 * changes and a protocol is set. addHangingRule and clearHangingRules always fire when a protocol
 * is set. copyFrom replays a source through these setters, while writeTo and readFrom move the
 * same data through XML. Equality looks only at the protocol name and the view name.
 */
package app.viewer;

import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ViewConfig {
	private HangingProtocol protocol = null; // parent HP
	
	private String viewName = ""; // name used to identify view config
	
	private int seriesCols = 1;
	private int seriesRows = 1;
	private boolean autoHanging = true;
	private boolean useSingleSePanelPerViewSeries = false;
	
	/**
	 * Re-sorted with Collections.sort after every add, and searched by panel number in
	 * getOrCreateHangingRule.
	 */
	private ArrayList<PanelHangingRule> hangingRules = new ArrayList<PanelHangingRule>();
	
	public ViewConfig(String viewName) {
		this.viewName = viewName;
	}

	@Override
	public String toString() {
		return viewName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ViewConfig)) return false;
		if (obj == null) return false;
		
		String protName = "";
		String viewName = "";

		String objProtName = "";
		String objViewNam = "";
		
		// A config without a protocol uses the name UnknownProtocol, so two such configs are equal
		// when their view names match.
		if (protocol != null) protName = protocol.getProtName();
		else protName = "UnknownProtocol";

		ViewConfig vc = (ViewConfig)obj;
		if (vc.protocol != null) objProtName = vc.protocol.getProtName();
		else objProtName = "UnknownProtocol";

		// The key joins the protocol name and the view name with an underscore; for example,
		// protocol Chest and view PA give Chest_PA. Grid size, flags and rules are not compared.
		protName += "_" + this.viewName;
		objProtName += "_" + vc.viewName;

		return protName.equals(objProtName);
	}

	public ViewConfig copy() {
		// The new config has no protocol, so the setters inside copyFrom fire no events and the
		// copy is not attached to the source's protocol.
		ViewConfig viewC = new ViewConfig(viewName);
		viewC.copyFrom(this);
		return viewC;
	}

	public void copyFrom(ViewConfig obj) {
		setViewName(obj.viewName);
		setSeriesCols(obj.seriesCols);
		setSeriesRows(obj.seriesRows);
		setAutoHanging(obj.autoHanging);
		setUseSingleSePanelPerViewSeries(obj.useSingleSePanelPerViewSeries);
		
		PanelHangingRule this_ph;
		
		// Rules are cleared first and then rebuilt. For each source rule a new rule is created
		// with the same panel number, and it then copies that source rule's settings.
		clearHangingRules();
		for (int i=0; i<obj.hangingRules.size(); i++) {
			this_ph = obj.hangingRules.get(i);
			getOrCreateHangingRule(this_ph.getPanelNumber(), true)
				.copyFrom(this_ph);
		}
	}

	public HangingProtocol getProtocol() {
		return protocol;
	}
	
	public String getViewName() {
		return viewName;
	}
	
	public int getSeriesCols() {
		return seriesCols;
	}
	
	public int getSeriesRows() {
		return seriesRows;
	}
	
	public boolean isAutoHanging() {
		return autoHanging;
	}
	
	public boolean isUseSingleSePanelPerViewSeries() {
		return useSingleSePanelPerViewSeries;
	}
	
	/**
	 * Gets a hanging rule that matches the panelNumber supplied, and optionally creates it
	 */
	public PanelHangingRule getOrCreateHangingRule(int panelNumber, boolean createIfNotExists) {
		PanelHangingRule rule = null;
		
		// Returns the first rule whose panel number matches. With no match and createIfNotExists
		// false, the result is null.
		for (int i=0; i<hangingRules.size(); i++) {
			rule = hangingRules.get(i);
			if (rule.getPanelNumber() == panelNumber) return rule;
		}

		if (createIfNotExists) {
			// A created rule goes through addHangingRule, which sets its owner, re-sorts the list
			// and fires the protocol event.
			rule = new PanelHangingRule(this, panelNumber);
			addHangingRule(rule);
			return rule;
		}
		else
			return null;
	}
	
	public void setViewName(String viewName) {
		if (!ObjectUtil.equalsNullSafe(this.viewName, viewName)) {
			this.viewName = viewName;
			if (protocol != null) protocol.fireViewAdded(this);
		}
	}
	
	public void setSeriesCols(int seriesCols) {
		if (this.seriesCols != seriesCols) {
			this.seriesCols = seriesCols;
			if (protocol != null) protocol.fireViewAdded(this);
		}
	}
	
	public void setSeriesRows(int seriesRows) {
		if (this.seriesRows != seriesRows) {
			this.seriesRows = seriesRows;
			if (protocol != null) protocol.fireViewAdded(this);
		}
	}
	
	public void setProtocol(HangingProtocol protocol) {
		this.protocol = protocol;
	}
	
	public void setAutoHanging(boolean autoHanging) {
		if (this.autoHanging != autoHanging) {
			this.autoHanging = autoHanging;
			if (protocol != null) protocol.fireViewAdded(this);
		}
	}
	
	public void setUseSingleSePanelPerViewSeries(boolean useSingleSePanelPerViewSeries) {
		if (this.useSingleSePanelPerViewSeries != useSingleSePanelPerViewSeries) {
			this.useSingleSePanelPerViewSeries = useSingleSePanelPerViewSeries;
			if (protocol != null) protocol.fireViewAdded(this);
		}
	}
	
	public void addHangingRule(PanelHangingRule hangingRule) {
		hangingRule.setOwner(this);
		hangingRules.add(hangingRule);
		Collections.sort(hangingRules);
		if (protocol != null) protocol.fireViewAdded(this);
	}

	public void clearHangingRules() {
		hangingRules.clear();
		// Unlike the setters, clearing fires even when the list was already empty.
		if (protocol != null) protocol.fireViewAdded(this);
	}

	public boolean isEmpty() {
		return hangingRules.isEmpty();
	}
	
	/**
	 * Writes config to xml
	 */
	public void writeTo(Document doc, Element elem) {
		XmlUtils.appendTextElement(doc, elem, "ViewName", viewName);
		XmlUtils.appendTextElement(doc, elem, "SeriesCols", Integer.toString(seriesCols));
		XmlUtils.appendTextElement(doc, elem, "SeriesRows", Integer.toString(seriesRows));
		XmlUtils.appendTextElement(doc, elem, "AutoHanging", Boolean.toString(autoHanging));
		XmlUtils.appendTextElement(doc, elem, "UseSingleSePanelPerViewSeries", Boolean.toString(useSingleSePanelPerViewSeries));
		
		Element e1 = XmlUtils.appendTextElement(doc, elem, "HangingRulesSeries", "");
		Element e2;
		PanelHangingRule rule;
		for (int i=0; i<hangingRules.size(); i++) {
			rule = hangingRules.get(i);
			e2 = XmlUtils.appendTextElement(doc, e1, "HangingRuleSeries", "");
			rule.writeXml(doc, e2);
		}
	}
	
	/**
	 * Copies the config parameters from elem to this
	 */
	public void readFrom(Node elem) {
		Node node;
		
		// Fields are assigned directly, so no events fire for them. A missing ViewName becomes an
		// empty string, while the other values keep their current settings.
		viewName = XmlUtils.getChildText(elem, "ViewName", "");
		seriesCols = XmlUtils.getChildInt(elem, "SeriesCols", seriesCols);
		seriesRows = XmlUtils.getChildInt(elem, "SeriesRows", seriesRows);
		autoHanging = XmlUtils.getChildBoolean(elem, "AutoHanging", autoHanging);
		useSingleSePanelPerViewSeries = XmlUtils.getChildBoolean(elem, "UseSingleSePanelPerViewSeries", useSingleSePanelPerViewSeries);
		
		PanelHangingRule rule;
		node = XmlUtils.findChild(elem, "HangingRulesSeries");
		if (node != null) {
			NodeList nodes = node.getChildNodes();
			
			for (int i=0; i < nodes.getLength(); i++) {
				node = nodes.item(i);
				if (node.getNodeName().equals("HangingRuleSeries")) {
					// The rule starts with the child's position in the node list as its panel
					// number until readXml fills it in, and each addHangingRule call fires an
					// event.
					rule = new PanelHangingRule(this, i);
					rule.readXml(node);
					addHangingRule(rule);
				}
			}
		}
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

}
