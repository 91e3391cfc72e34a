/*
 * Loads localized tips from a bundled XML asset and steps through the tips for one screen. The
 * constructor parses the file at once and groups each <tip> element by its classname attribute.
 * Each group gets its own cursor, starting at 0. The navigation getters touch only the group whose
 * key equals the classname given to the constructor. getNextTooltip and getPreviousTooltip clamp
 * the cursor at the ends, and getCurrentTooltip stamps the position and count onto the returned
 * Tooltip.
 */
package com.mitemex.android.in.bibleis.utility;

import android.content.Context;
import android.util.Log;

import com.mitemex.android.in.bibleis.BibleIs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.amr.arabic.ArabicUtilities;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TooltipParser {
	
	private static final String LOG_TAG = "TooltipParser";
	
	Context m_context = null;
	String m_classname = null;
	Document m_xml_document = null;
	/**
	 * Maps a classname to its tips in file order; the matching cursor map holds the 0-based
	 * current index per classname.
	 */
	Map<String, ArrayList<Tooltip>> m_tooltips = new HashMap<String, ArrayList<Tooltip>>();
	Map<String, Integer> m_current_position = new HashMap<String, Integer>();
	
	public TooltipParser(Context context, String classname) {
		m_context = context;
		m_classname = classname;
		loadTooltips();
	}
	
	private void loadTooltips() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			String tooltip_code = BibleIs.getCurrentLanguageCode(m_context);
			String country_code = BibleIs.getCurrentCountryCode(m_context);
			// For country "CN", "_s" is appended to the language code, which selects a separate
			// asset folder.
			if (country_code.equals("CN")) {
				tooltip_code += "_s";
			}
			Log.d(LOG_TAG, "tooltip_code = " + tooltip_code);
			String tooltip_path = "tooltips/" + tooltip_code + "/tooltips.xml";
			InputStream input_stream = m_context.getAssets().open(tooltip_path);
			// The finally block closes the asset stream even when parsing throws.
			try {
				m_xml_document = builder.parse(new InputSource(input_stream));
			} finally {
				input_stream.close();
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// When nothing was parsed the maps stay empty, so there are no tips.
		if (m_xml_document != null) {
			Element rootElement = m_xml_document.getDocumentElement();
			NodeList node_list = rootElement.getChildNodes();
			m_tooltips = new HashMap<String, ArrayList<Tooltip>>();
			m_current_position = new HashMap<String, Integer>();
			// Only direct children of the root element are read; <tip> elements nested deeper are
			// ignored.
			for (int i = 0; i < node_list.getLength(); i++ ) {
				Node node = node_list.item(i);
				if (node instanceof Element) {
					Element child = (Element) node;
					String child_name = child.getNodeName();
					if (child_name.equals("tip")) {
						Tooltip tooltip = new Tooltip();
						// A tip without a classname attribute is dropped, since it cannot be
						// grouped.
						if (child.hasAttribute("classname")) {
							String classname = child.getAttribute("classname");
							if (child.hasAttribute("vertical")) {
								tooltip.vertical = child.getAttribute("vertical"); 
							} else {
								tooltip.vertical = "";								
							}
							if (child.hasAttribute("horizontal")) {
								tooltip.horizontal = child.getAttribute("horizontal"); 
							} else {
								tooltip.horizontal = "";								
							}
							tooltip.tip = null;
							
							// An empty <tip> has no first child. The resulting exception is
							// caught, tip stays null and the entry is skipped. Only the first
							// child node's value is taken as the text.
							try {
								tooltip.tip = ArabicUtilities.reshape(child.getFirstChild().getNodeValue());
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (tooltip.tip != null) {
								ArrayList<Tooltip> tooltip_array = null;
								if (m_tooltips.containsKey(classname)) {
									tooltip_array = m_tooltips.get(classname); 
								} else {
									tooltip_array = new ArrayList<Tooltip>();
								}
								tooltip_array.add(tooltip);
								m_tooltips.put(classname, tooltip_array);
								// The cursor is reset on every tip added, so after loading every
								// group starts at its first tip.
								m_current_position.put(classname, 0);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the stored list itself when the group exists, so changes made by a caller affect
	 * this parser.
	 */
	public ArrayList<Tooltip> getAllTooltips() {
		if ((m_classname != null) && (m_tooltips.containsKey(m_classname))) {
			return m_tooltips.get(m_classname);
		} else {
			return new ArrayList<Tooltip>();		
		}
	}
	public int getNTooltips() {
		return getAllTooltips().size();
	}
	/**
	 * Returns a 1-based position, or 0 when this classname has no tips.
	 */
	public int getCurrentTooltipNumber() {
		if ((m_classname != null) && (m_current_position.containsKey(m_classname))) {
			return m_current_position.get(m_classname) + 1;
		} else {
			return 0;
		}
	}
	public Tooltip getFirstTooltip() {
		if ((m_classname != null) && (m_current_position != null)) {
			m_current_position.put(m_classname, 0);
		}
		return getCurrentTooltip();
	}
	public Tooltip getNextTooltip() {
		Tooltip tooltip = null;
		if ((m_classname != null ) && (m_tooltips.containsKey(m_classname)) && (m_current_position.containsKey(m_classname))) {
			Integer current_position = m_current_position.get(m_classname);
			// The cursor stops at the last tip. With 3 tips at position 2 it stays 2, and the last
			// tip is returned again.
			if (getNTooltips() - 1 > current_position) {
				current_position = current_position + 1;
			}
			m_current_position.put(m_classname, current_position);
			tooltip = getCurrentTooltip();
		}
		return tooltip;
	}
	public Tooltip getPreviousTooltip() {
		Tooltip tooltip = null;
		if ((m_classname != null ) && (m_tooltips.containsKey(m_classname)) && (m_current_position.containsKey(m_classname))) {
			Integer current_position = m_current_position.get(m_classname);
			// The cursor stops at 0, so calling this on the first tip returns the first tip again.
			if (current_position > 0) {
				current_position = current_position - 1;
			}
			m_current_position.put(m_classname, current_position);
			tooltip = getCurrentTooltip();
		}
		return tooltip;
	}
	/**
	 * Writes number and ntips into the stored Tooltip, so every holder of that object sees the
	 * change. For example, position 0 of 3 tips gives number 1 and ntips 3.
	 */
	public Tooltip getCurrentTooltip() {
		Tooltip tooltip = null;
		if ((m_classname != null) && (m_current_position != null) && (m_current_position.containsKey(m_classname))) {
			int number = m_current_position.get(m_classname);
			if (m_tooltips.containsKey(m_classname)) {
				ArrayList<Tooltip> tooltips = m_tooltips.get(m_classname);
				if (tooltips.size() > number) {
					tooltip = tooltips.get(number);
					tooltip.number = number + 1;
					tooltip.ntips = tooltips.size();
				}
			}
		}
		return tooltip;
	}
}
