/*
 * Builds a bottom-anchored share dialog held in one process-wide instance. Callers set a context,
 * text, link, language and year through chained setters, then call getPage. getPage inflates the
 * share layout, and findOrHideItem asks the package manager which apps handle a text/plain
 * ACTION_SEND, wiring each item either to the share listener or to an "application missing" alert.
 * Clicking a wired item dismisses the dialog and sends an intent aimed at that app's activity; the
 * timeline item also attaches a cover image copied from assets to external storage. resetConfigs
 * clears the shared state between uses.
 */
package com.lormeza.sharepage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.lormeza.sharepage.Exceptions.ContextNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharePage {
	/**
	 * Created eagerly and shared by every caller, so values set by one caller stay until they are
	 * overwritten or resetConfigs runs.
	 */
	private static SharePage _instance = new SharePage();
	/**
	 * Holds the last dialog returned by getPage so the item listener can dismiss it before
	 * starting the share activity.
	 */
	private Dialog dialogRef = null;
	/**
	 * Set in setCurrentCtx from the WX_APP_ID meta-data. While it is null, findOrHideItem wires
	 * the weixin item to the missing-app alert.
	 */
	private IWXAPI wxAPI = null;
	/**
	 * Resource lookups, package queries and startActivity all dereference this, so setCurrentCtx
	 * must be called before getPage.
	 */
	private Context currentCtx = null;
	private String title = null;
	private String content = null;
	private String url = null;
	private Boolean hidden_icon = false;
	
	/**
	 * Both values fill the cover file name template. year has no default, and String.replaceAll
	 * rejects a null replacement, so setYear must be called before any item is clicked, since
	 * every click builds that name.
	 */
	private String lang = "en";
	private String year = null;
	
	/**
	 * Private so that instances come only from sharedInstance.
	 */
	private SharePage() {}
	
	/**
	 * Maps the clicked view id to the app's display name and shows it inside the
	 * application_is_missing message. An id outside this chain leaves the name empty.
	 */
	private OnClickListener onNotSupporttedItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Resources res = currentCtx.getResources();
			String alertMessage = "";
			if (v.getId() == R.id.ll_item_facebook) {
				alertMessage = res.getString(R.string.share_item_facebook);
			} else if (v.getId() == R.id.ll_item_twitter) {
				alertMessage = res.getString(R.string.share_item_twitter); 
			} else if (v.getId() == R.id.ll_item_weibo) {
				alertMessage = res.getString(R.string.share_item_weibo); 					
			} else if (v.getId() == R.id.ll_item_weixin_friends) {
				alertMessage = res.getString(R.string.share_item_weixin_friends); 						
			}
			
			// The OK handler is empty because AlertDialog buttons already dismiss the dialog.
			new AlertDialog.Builder(currentCtx)
				.setTitle(R.string.app_name)
		 		.setMessage(String.format(res.getString(R.string.application_is_missing), alertMessage))
		 		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		 		})
		 		.setIcon(android.R.drawable.ic_dialog_alert)
		 		.show();					
			}			
	};
	
	/**
	 * Keeps at most the first 125 characters and appends "...". For example, a 200-character text
	 * becomes 125 characters plus "...", which is 128 in total. A null or empty input gives "".
	 */
	private String getLimitContent(final String data) {
		if (!TextUtils.isEmpty(data)) {
			if (data.length() > 125) {
				return data.substring(0, 125) + "...";
			} else {
				return data;
			}
		}
		
		return "";
	}
	
	private OnClickListener onItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			int currentId = v.getId();
			
			// Dismisses the sheet first so it is not left open behind the launched app.
			if (dialogRef != null) {
				dialogRef.dismiss();
			}

			intent.setType("text/plain");
			
			// Facebook receives only the link. Every other item gets the content, a blank line and
			// then the link, with the title used as both EXTRA_TITLE and EXTRA_SUBJECT.
			if (R.id.ll_item_facebook == currentId) {
				// only the link is shared
				intent.putExtra(android.content.Intent.EXTRA_TEXT, url);	
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.putExtra(Intent.EXTRA_TEXT, content + "\n\n" + url);	
				intent.putExtra(Intent.EXTRA_TITLE, title);
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
			}
		
			// Runs for every item, not only the timeline one, so the first click copies the cover
			// from assets if the file is absent.
			Uri uri = logoImage();
			
			if (R.id.ll_item_weixin_friends == currentId) {
				intent.setType("image/*");
				intent.setComponent(new ComponentName("com.tencent.mm",
						"com.tencent.mm.ui.tools.ShareToTimeLineUI"));

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);				
				intent.putExtra("Kdescription", getLimitContent(content) + "\n\n" + url);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				currentCtx.startActivity(intent);
				return;
			} else if (R.id.ll_item_facebook == currentId){
				
	            // Collects the activities whose class name contains "com.facebook" and targets the
	            // first one matching any of the three fragments. The map is a HashMap, so when
	            // several match, which one is chosen is not fixed. If none match, control falls
	            // through to the toast.
	            Map<String, ResolveInfo> resolveInfoMap = findMatchedActivities(intent, "com.facebook");
	            Log.i("mTag", TextUtils.join(",", resolveInfoMap.keySet()));
	            for (Map.Entry<String, ResolveInfo> entry : resolveInfoMap.entrySet()) {
	                String className = entry.getKey();
	                ResolveInfo resolveInfo = entry.getValue();
	                if (className.contains("com.facebook.katana") ||
	                		className.contains("com.facebook.android") ||
	                		className.contains("com.facebook.composer")) {
	                    ActivityInfo activity = resolveInfo.activityInfo;
	                    ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
	                    intent.setComponent(name);
	                    intent.setType("text/plain");
	                    intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
	                    currentCtx.startActivity(intent);
	                    return;
	                }
	            }
			} else if (R.id.ll_item_weibo == currentId)  {
				// The explicit component is not re-checked here. This item reaches this listener
				// only when findOrHideItem saw a com.sina.weibo handler.
				intent.setComponent(new ComponentName("com.sina.weibo",
						"com.sina.weibo.EditActivity"));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				currentCtx.startActivity(intent);				
				return;
			} else if (R.id.ll_item_twitter == currentId) {
				// Re-queries the handlers and takes the first class name containing "com.twitter".
				// setFlags replaces all earlier flags, including NEW_DOCUMENT.
				for (ResolveInfo resolve : currentCtx.getPackageManager().queryIntentActivities(intent, 0)) {
					if (resolve.activityInfo.name.contains("com.twitter")) {
						ActivityInfo activity = resolve.activityInfo;
						ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.setComponent(name);
						currentCtx.startActivity(intent);
						return;
					}
				}
			} else if (R.id.ll_item_email == currentId) {
				// SENDTO with mailto data limits the targets to mail apps, offered through a
				// chooser.
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setType("message/rfc822");
				intent.setData(Uri.parse("mailto: ;"));
				currentCtx.startActivity(Intent.createChooser(intent, "Share via: "));
				return;
			}
			
			// Reached when the Facebook or Twitter search found no activity, or when the id
			// matched no branch.
			Toast.makeText(currentCtx, R.string.application_not_found, Toast.LENGTH_LONG).show();
		}
	};

	
	/**
	 * Returns the activities resolving the intent whose class name contains key_name, keyed by
	 * class name. A repeated name keeps the last entry, and no match gives an empty map.
	 */
	public Map<String, ResolveInfo> findMatchedActivities(Intent intent, final String key_name) {
        PackageManager packageManager = currentCtx.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        Map<String, ResolveInfo> resolveInfoMap = new HashMap<String, ResolveInfo>();
        for (ResolveInfo resolveInfo : activities) {
            if (resolveInfo.activityInfo.name.contains(key_name)) {
                resolveInfoMap.put(resolveInfo.activityInfo.name, resolveInfo);
            }
        }
        return resolveInfoMap;
    }	
	
	/**
	 * Joins the keys with commas. An empty map gives "".
	 */
	public String getMapKeysStringList(Map<String, Object> map) {
		Set<String> keys = map.keySet();
        List<String> values = new ArrayList<String>();
        for (String k : keys) {
			values.add(k.toString());
		}
		
		return TextUtils.join(",", values);
	}

	
	/**
	 * Returns the same instance on every call.
	 */
	public static SharePage sharedInstance() {
		return _instance;
	}
	
	/**
	 * Throws when no context is set. Otherwise it inflates the layout, gives the window a rounded
	 * background, bottom gravity and PageAnimation, and wires the items. The dialog closes on an
	 * outside touch.
	 */
	@SuppressLint("InflateParams") 
	public Dialog getPage() throws ContextNotFoundException {
		if (currentCtx == null) throw new ContextNotFoundException();
		
		Dialog dialog = new Dialog(currentCtx);
		LayoutInflater inflater = (LayoutInflater) currentCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout topLayout = (LinearLayout) inflater.inflate(R.layout.share_page, null);
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(drawableFromRes(R.drawable.rounded_block));
		
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = topLayout.getWidth();
		wl.height = topLayout.getHeight();
		wl.x = 0;
		wl.y = -1000;
		wl.windowAnimations = R.style.PageAnimation;
		wl.gravity = Gravity.BOTTOM;
		
		// Wires listeners and visibility on the inflated views before they become the dialog
		// content.
		findOrHideItem(topLayout);
		
		GridLayout gl_share_list = (GridLayout) topLayout.findViewById(R.id.gl_share_list);
		// Android requires requestWindowFeature before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(topLayout);
		
		// apply the modified window attributes
		dialog.onWindowAttributesChanged( wl );
		dialog.setCanceledOnTouchOutside(true);
		
		// Kept so the share listener can dismiss this dialog.
		dialogRef = dialog;
		return dialog;
	}
	
	/**
	 * Restores the defaults, including lang back to "en". After this call, getPage throws until
	 * setCurrentCtx is called again.
	 */
	public void resetConfigs() {
		currentCtx = null;
		dialogRef = null;
		wxAPI = null;
		
		title = null;
		content = null;
		url = null;
		
		lang = "en";
		year = null;
	}

	/**
	 * Each item starts from the layout's own state and is then set visible. Found apps get
	 * onItemClickListener and the rest get the alert listener.
	 */
	private void findOrHideItem(View topLayout) {
		PackageManager manager = currentCtx.getPackageManager();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		GridLayout gl_share_list = (GridLayout) topLayout.findViewById(R.id.gl_share_list);

		List <ResolveInfo> resolveInfos = manager.queryIntentActivities(intent, 0);
		
		// Maps a package fragment to its item id. Matched entries are removed, so whatever remains
		// afterwards has no installed handler.
		HashMap<String, Integer> shared_items = new HashMap<String, Integer>();
		shared_items.put("com.facebook", R.id.ll_item_facebook);
        shared_items.put("com.twitter", R.id.ll_item_twitter);
        shared_items.put("com.sina.weibo", R.id.ll_item_weibo);
		
		for (ResolveInfo resolve : resolveInfos) {
			ActivityInfo activity = resolve.activityInfo;
			Log.i("mTag", activity.name);
			
			View viewItem = null;
			String detectStr = null;
			
			// If a name contains several keys, the last one in iteration order wins.
			for (String item : shared_items.keySet()) {
				if (activity.name.contains(item)) {
					// the matching share item is available
					viewItem = topLayout.findViewById(shared_items.get(item));
					detectStr = item;
				}
			}
			
			// Removing the key keeps later activities from the same package from re-wiring the
			// item, and leaves only unmatched items for the loop below.
			if (viewItem != null) {
				viewItem.setVisibility(View.VISIBLE);
				viewItem.setOnClickListener(onItemClickListener);
				
				// remove from map
				shared_items.remove(detectStr);
			}
			
		}

		// wechat
		View weixin_friends = topLayout.findViewById(R.id.ll_item_weixin_friends);
		// Both branches make the item visible; only the listener differs.
		if (wxAPI != null && wxAPI.isWXAppSupportAPI() && wxAPI.isWXAppInstalled()) {
			weixin_friends.setVisibility(View.VISIBLE);
			weixin_friends.setOnClickListener(onItemClickListener);
		} else {
			weixin_friends.setVisibility(View.VISIBLE);
			weixin_friends.setOnClickListener(onNotSupporttedItemClickListener);
		}

		// items without a matching app show the "application missing" alert
		for (String item : shared_items.keySet()) {
			// Unmatched items stay visible but show the missing-app alert.
			View viewRemove = topLayout.findViewById(shared_items.get(item));
			viewRemove.setVisibility(View.VISIBLE);
			viewRemove.setOnClickListener(onNotSupporttedItemClickListener);
		}
		
		// email
		topLayout.findViewById(R.id.ll_item_email).setOnClickListener(onItemClickListener);
		
		// Redraws the grid after the visibility changes.
		gl_share_list.invalidate();
	}
	
	/**
	 * The folder is "yearbook" under the external storage root.
	 */
	private String cachedFolder() {
		String baseFolder = Environment.getExternalStorageDirectory().toString();
		return baseFolder + "/yearbook";
	}
	
	/**
	 * The Uri is built from the expected path whether or not the copy succeeds.
	 */
	private Uri logoImage() {
		String folder = cachedFolder();
		File file = new File(folder + "/" + logoImageName());
		if (!file.isFile()) {
			copyImageFromAssets();
		}
		
		return Uri.fromFile(file);
	}
	
	/**
	 * For example, lang "fr" and year "12" give "fr_cover_12.jpg". replaceAll treats "$" and "\"
	 * in the replacement specially.
	 */
	private String logoImageName() {
		return "%lang%_cover_%year%.jpg"
				.replaceAll("%lang%", lang)
				.replaceAll("%year%", year);
	}
	
	/**
	 * Reads through the application context, so the result does not depend on the activity theme.
	 */
	private int colorFromRes(int res) {
		return currentCtx.getApplicationContext().getResources().getColor(res);
	}
	
	@SuppressWarnings("deprecation")
	private Drawable drawableFromRes(int res) {
		return currentCtx.getApplicationContext().getResources().getDrawable(res);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Each setter returns this so calls can be chained.
	 */
	public SharePage setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getContent() {
		return content;
	}

	public SharePage setContent(String content) {
		this.content = content;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public SharePage setUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * Also creates the WX API from the WX_APP_ID meta-data. A missing package or a missing
	 * meta-data bundle (the NullPointerException) is only logged, and wxAPI keeps its previous
	 * value.
	 */
	public SharePage setCurrentCtx(Context currentCtx) {
		this.currentCtx = currentCtx;
		
		try {
			ApplicationInfo appInfo = currentCtx.getPackageManager()
                    .getApplicationInfo(currentCtx.getPackageName(), PackageManager.GET_META_DATA);
			
			String wx_app_id = appInfo.metaData.getString("WX_APP_ID");
			wxAPI = WXAPIFactory.createWXAPI(currentCtx, wx_app_id, true);
		} catch (NameNotFoundException e) {
			Log.d("share_page", e.getLocalizedMessage());
		} catch (NullPointerException e) {
			Log.d("share_page", e.getLocalizedMessage());
		}
		return this;
	}

	public SharePage setLang(String lang) {
		this.lang = lang;
		return this;
	}

	public SharePage setYear(String year) {
		this.year = year;
		return this;
	}

	
	// copy the logo image from the assets into the cached folder
	private boolean copyImageFromAssets() {
		// Lists the asset root and copies the first file whose name contains the cover name. It
		// returns true once a copy finishes and false on a listing error or when nothing is
		// copied. An IOException on one match moves on to the next.
		AssetManager assetManager = currentCtx.getApplicationContext().getAssets();
		
	    String[] files = null;
	    try {
	        files = assetManager.list("");
	    } catch (IOException e) {
	        Log.d("mTag", e.getLocalizedMessage());
	        return false;
	    }
	    
	    if (files == null) return false;
	    
	    // find the asset matching the logo image name
	    for (String filename : files) {
	    	if (filename.contains(logoImageName())) {
	    		
	    		InputStream in = null;
	    		OutputStream out = null;
	    	    try {
	    			String folder = cachedFolder();
	    			// Creates the folder if it is missing; the result is not checked.
	    			new File(folder).mkdirs();
	    	    	in = assetManager.open(filename);
	    	    	File outFile = new File(logoImageName());
	    	        out = new FileOutputStream(folder + "/" + outFile);
	    	        copyFile(in, out);
	    	        in.close();
	    	        in = null;
	    	        out.flush();
	    	        out.close();
	    	        out = null;
	    	        
	    	        Log.d("mTag", filename + " copied...");
	    	    
	    	        return true;
	    	    } catch(IOException e) {
	    	        Log.d("mTag", e.getLocalizedMessage());
	    	        try {
	    	        	if (in!= null) in.close();
	    	        	if (out != null) {
	    	        		out.flush();
	    	        		out.close();
	    	        	}
	    	        } catch (IOException ec) {
	    	            // NOOP
	    	        }
	    	    }
	    	}
	    }
	    
	    return false;
	}
	
	/**
	 * Copies in chunks of 1024 bytes until read returns -1, so 2500 bytes are written as 1024,
	 * 1024 and 452. The caller closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}	
	
}
