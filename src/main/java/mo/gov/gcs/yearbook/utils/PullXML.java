/*
 * Parses plist-style XML strings with a kXML pull parser, tracking the text of the latest <key>
 * element. simpleParse fills a BookMini from the year and img_android values. deepParse builds a
 * Book.Chapter of Book.Dict entries, storing each nested array under its parent dict's "chapters"
 * key.
 */
package mo.gov.gcs.yearbook.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import mo.gov.gcs.yearbook.models.Book;
import mo.gov.gcs.yearbook.models.BookMini;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PullXML {
	private static final String ENCODING	= "UTF-8";

	/***
	 * Read the year and the android cover image from a plist string
	 * @param xmlString
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static BookMini simpleParse (String xmlString) throws XmlPullParserException, IOException
	{
		BookMini bookMini = new BookMini();
		
		KXmlParser parser = new KXmlParser ();
		boolean isKey = false;
		String key = null;
		
		parser.setInput(new InputStreamReader (new ByteArrayInputStream (xmlString.getBytes(ENCODING))));
		parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
		
		int curNode = parser.getEventType ();
		
		while (curNode != XmlPullParser.END_DOCUMENT)
		{
			switch (curNode)
			{
			case XmlPullParser.START_TAG: {
				// A <key> start tag marks the next text as a key name rather than a value.
				if (parser.getName().equals("key")) {
					isKey = true;
				}
				break;
			}
			
			case XmlPullParser.END_TAG: {
				// Any end tag leaves key mode, so text after </key> is read as that key's value.
				isKey = false;
				break;
			}
			
			case XmlPullParser.TEXT: {
				String value = parser.getText();
				
				// Only keep the last matched key
				if (isKey) {
					key = value;
					break;
				}
				
				if ("year".equals(key)) {
					// e.g. <key>year</key><integer>2012</integer> sets the term to 2012;
					// non-numeric text throws NumberFormatException.
					bookMini.setTerm(Integer.valueOf(value));
				}
				else if ("img_android".equals(key)) {
					bookMini.setCover(value);
					// Returns as soon as the cover is read, so nothing after img_android is
					// parsed.
					return bookMini;
				}

				break;
			}

			default:
				break;
			}

			curNode = parser.next ();
		}
		
		// Reached only when no img_android value was found; the cover then stays unset.
		return bookMini;
	}
	
	/***
	 * Build the chapter tree from a plist string; a nested array is stored
	 * in its parent dict under "chapters"
	 * @param xmlString
	 * @return top level chapter
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static Book.Chapter deepParse (String xmlString) throws IOException, XmlPullParserException
	{
		// structChapter is the list that closing dicts are pushed into; it starts as what becomes
		// the top list.
		Book.Chapter structChapter = Book.newChapter();
		Book.Dict curDict = null;
		
		KXmlParser parser = new KXmlParser ();
		boolean isKey = false;
		String key = null;
		Book.Chapter topChapter = null;
		Book.Dict parentDict = null;
		
		boolean isTopChapter = true;
		
		parser.setInput(new InputStreamReader (new ByteArrayInputStream (xmlString.getBytes(ENCODING))));
		parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
		
		int curNode = parser.getEventType ();
		
		while (curNode != XmlPullParser.END_DOCUMENT) {
			
			switch (curNode)
			{
			case XmlPullParser.START_TAG: {
				
				String name = parser.getName();
				
				if (name.equals("key")) {
					isKey = true;
				}
				
				if (name.equals("dict")) {
					// Each <dict> starts a fresh Book.Dict; its fields are filled as text arrives,
					// and the dict is pushed when it closes.
					curDict = Book.newDict();
				}
				
				// The first array adopts structChapter as the top chapter. A later array opens a
				// new chapter, remembers the enclosing dict as its parent and toggles
				// isTopChapter, e.g. outer array, dict, inner array gives the inner list that dict
				// as parent.
				if (name.equals("array")) {
					if (topChapter != null) {
						structChapter = Book.newChapter();
						isTopChapter = !isTopChapter;
						parentDict = curDict;
					}
					else topChapter = structChapter;
				}
				
				break;
			}
			
			case XmlPullParser.END_TAG: {

				String name = parser.getName();
				
				if (name.equals("dict")) {
					// After the top array closes, structChapter is null and later dicts are not
					// pushed anywhere.
					if (structChapter != null) structChapter.push(curDict);
				}
				
				if (name.equals("array")) {
					// Closing the top array ends collection. Closing a nested one stores it on the
					// parent dict, then restores the top list and parent dict, so the parent's own
					// </dict> pushes it into the top chapter.
					if (isTopChapter) structChapter = null;
					else {
						parentDict.put("chapters", structChapter);
						
						// Reference back to top chapter
						structChapter = topChapter;
						curDict = parentDict;
						isTopChapter = true;
					}
				}
				
				isKey = false;
				break;
			}
			
			case XmlPullParser.TEXT: {
				
				String value = parser.getText();
				
				// Only keep the last matched key
				if (isKey) {
					key = value;
				}
				else if ("title".equals(key) || "pdf".equals(key) 
						|| "level".equals(key)) {
					// Only title, pdf and level are kept, all as strings; text under any other key
					// is dropped.
					curDict.put(key, value);
				}
				break;
			}

			default:
				break;
				
			}
			
			curNode = parser.next ();
		}
		
		// Null if the input held no array.
		return topChapter;
	}
}
