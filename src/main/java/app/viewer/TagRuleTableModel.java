/*
 * Holds an ordered list of TagMatchRule objects for a three-column table and treats them as one
 * combined test: an object matches only if every rule matches it. Rules are saved as
 * CustDcmAttrMatchRule child elements and loaded back in document order.
 */
package app.viewer;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagRuleTableModel extends AbstractTableModel
{
	private ArrayList<TagMatchRule> rules = new ArrayList<TagMatchRule>();
	
	public void writeXml(Document doc, Element parent)
	{
		for (int i=0; i<rules.size(); i++)
		{
			Element node = XmlUtils.appendTextElement(doc, parent, "CustDcmAttrMatchRule", "");
			TagMatchRule rule = rules.get(i);
			rule.writeXml(doc, node);
		}
	}
	
	public void readXml(Node parent)
	{
		clearRules();
		NodeList list = parent.getChildNodes();
		for (int i=0; i<list.getLength(); i++)
		{
			Node node = list.item(i);
			if (node.getNodeName().equals("CustDcmAttrMatchRule"))
			{
				TagMatchRule rule = new TagMatchRule();
				rule.readXml(node);
				addRule(rule);
			}
		}
	}
	
	public Object clone()
	{
		TagRuleTableModel tab = new TagRuleTableModel();
		tab.copyFrom(this);
		return tab;
	}
	
	public void copyFrom(TagRuleTableModel tab)
	{
		// Replaces this list with clones of tab's rules, so later edits to either model's rules do
		// not reach the other. No table event is fired here.
		rules.clear();
		for (TagMatchRule rule : tab.rules)
		{
			TagMatchRule myrule = (TagMatchRule) rule.clone();
			rules.add(myrule);
		}
	}
	
	public boolean matches(DicomObject dobj)
	{
		// Stops at the first failing rule. An empty list returns true for any input, even null.
		for (TagMatchRule rule : rules)
		{
			boolean imatch = rule.matches(dobj);
			if (!imatch) return false;
		}
		return true;
	}
	
	public void addRule(TagMatchRule rule)
	{
		rules.add(rule);
		fireTableDataChanged();
	}
	
	public TagMatchRule getRule(int idx)
	{
		if (idx < rules.size()) return (rules.get(idx));
		else return null;
	}
	
	public void clearRules()
	{
		// Fires only when something was removed, so clearing an empty model raises no event.
		if (!rules.isEmpty())
		{
			rules.clear();
			fireTableDataChanged();
		}
	}
	
	public int getRuleCount()
	{
		return rules.size();
	}
	
	public int getRowCount()
	{
		return getRuleCount();
	}
	
	public int getColumnCount()
	{
		return 3;
	}
	
	public Object getValueAt(int row, int col)
	{
		TagMatchRule rule = (TagMatchRule) getRule(row);
		if (rule != null)
		{
			switch(col)
			{
				case 0:
					return rule.getTagPath();
				case 1:
					// The mode number is shown as text; for example, 1 becomes "1".
					return "" + rule.getMatchingType();
				case 2:
					return rule.getValue();
			}
		}
		return null;
	}
}
