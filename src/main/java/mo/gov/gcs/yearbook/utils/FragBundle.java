/*
 * A string-keyed map of values of any type, created only through newBundle. PageStatus stores one
 * of these for each uid.
 */
package mo.gov.gcs.yearbook.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FragBundle
{
	private Map<String, Object> _statusMap;
	
	private FragBundle() {
		_statusMap = new HashMap<String, Object> ();
	}
	
	public static FragBundle newBundle ()
	{
		return new FragBundle ();
	}
	
	public void put (String key, Object value)
	{
		_statusMap.put(key, value);
	}
	
	public Object get (String key)
	{
		// A missing key gives null, but so does a key stored with a null value; use contain to
		// tell the two apart.
		return _statusMap.containsKey(key) ? 
				_statusMap.get(key) : null;
	}
	
	public FragBundle fullClone ()
	{
		// The copy gets a new map, but the value objects are shared, so changing a stored object
		// shows in both bundles.
		FragBundle bundle = FragBundle.newBundle();
		
		for (String key : _statusMap.keySet())
		{
			bundle.put (key, _statusMap.get(key));
		}
		
		return bundle;
	}
	
	public boolean contain (String key)
	{
		return _statusMap.containsKey(key);
	}
	
	public boolean isEmpty ()
	{
		return _statusMap.isEmpty();
	}
	
	public Set<String> keySet ()
	{
		// This is the backing map's live key view, so removing a key from it also removes that
		// entry here.
		return _statusMap.keySet ();
	}
	
	public void clear ()
	{
		_statusMap.clear();
	}
}
