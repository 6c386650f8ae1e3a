/*
 * Keeps one FragBundle for each uid string, plus a category id that stays 0 until setCatId is
 * called.
 */
package mo.gov.gcs.yearbook.utils;

import java.util.HashMap;
import java.util.Map;

public class PageStatus
{
	private Map<String, FragBundle> _nameStatusMapping;
	private int catId = 0;
	
	public PageStatus () {
		_nameStatusMapping = new HashMap<String, FragBundle> ();
	}
	
	public void put (String uid, FragBundle statusList)
	{
		_nameStatusMapping.put(uid, statusList);
	}
	
	public FragBundle get (String uid)
	{
		// An unknown uid returns null; putting the same uid again replaces the earlier bundle.
		return _nameStatusMapping.containsKey(uid) ? 
				_nameStatusMapping.get(uid) : null;
	}

	public int getCatId() {
		return catId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}
	
}
