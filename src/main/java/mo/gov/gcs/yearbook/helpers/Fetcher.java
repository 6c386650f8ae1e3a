/*
 * Keeps local database tables in step with a server on a singleton looper thread. FETCH downloads
 * a sync-master object that maps each category to its last-update time and posts the text back as
 * MERGE. merge compares each time with the stored SyncMaster row in diff, requests every outdated
 * category with an updated_at filter, and saves the returned records plus a new SyncMaster date
 * through Octopus. MIGRATE does the same from bundled asset files and then calls postInitDB.
 * submit accepts a command only in STATE_IDLE and switches to STATE_FETCHING; merge, migrate and a
 * failed fetch switch back, so one sync runs at a time.
 */
package mo.gov.gcs.yearbook.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.sql.Date;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mo.gov.gcs.yearbook.AppConfig;
import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.models.BookXml;
import mo.gov.gcs.yearbook.models.Event;
import mo.gov.gcs.yearbook.models.MemberHtml;
import mo.gov.gcs.yearbook.models.Policy;
import mo.gov.gcs.yearbook.models.Setting;
import mo.gov.gcs.yearbook.models.Stat;
import mo.gov.gcs.yearbook.models.StatCat;
import mo.gov.gcs.yearbook.models.SyncMaster;
import mo.gov.gcs.yearbook.models.Template;
import mo.gov.gcs.yearbook.utils.DateString;
import mo.gov.gcs.yearbook.utils.SimpleLog;

import org.apache.http.Header;
import org.xutils.ex.DbException;

public class Fetcher extends Thread {

    private Context                         _ctx;
    /**
     * A SyncHttpClient completes each request on the calling thread, so the response callbacks
     * have run before get returns.
     */
    private static SyncHttpClient           _httpClient = new SyncHttpClient();
    /**
     * Command codes delivered to FetcherHandler as Message.what.
     */
    public static final int                 NONE        = -1;
    public static final int                 FETCH       = 1;
    public static final int                 MERGE       = 2;
    public static final int                 MIGRATE     = 3;
    public static final int                 STATE_IDLE     = 256;
    public static final int                 STATE_FETCHING = 257;
    private static FetcherHandler           _handler;
    private static Fetcher                  _instance   = new Fetcher();
    /**
     * Volatile because submit reads it on callers' threads while the fetcher thread resets it.
     */
    private volatile int                    _stateType;
    private int threadId;
    private String host;

    private Fetcher(){
        _ctx = null;
        _stateType = STATE_IDLE ;
        // The host is captured once, when the singleton is built at class load, and later host
        // changes are not seen here.
        host = AppContext.getCurrentHost();
    }

    public static Fetcher client(){
        return _instance;
    }

    public void setup(Context ctx){
        setContext(ctx);
        // start may be called only once on a Thread, so setup must not be repeated.
        _instance.start();
    }

    public void run(){

        // Looper.prepare must precede the Handler so that messages are processed on this thread.
        threadId = android.os.Process.myTid();
        Looper.prepare();

        _handler = new FetcherHandler();
        _handler.setReference(this);

        Looper.loop();
    }

    /**
     * Accept command for fetching data.
     */
    public boolean submit(int command){
        // Returns false when a sync is already in progress; the command is dropped, not queued, so
        // the caller must submit it again later.
        boolean success;

        success = false;
        if(getStateType() == STATE_IDLE){
            setStateType(STATE_FETCHING);
            // _handler exists only after run has prepared the looper, so submit must follow setup
            // and the thread's start-up.
            getHanlder().sendEmptyMessage(command);
            success = true;
        }

        return success;
    }

    public void fetch(){
        SimpleLog.warn("Start fetch master");
        getHttpClient().get(_ctx, getURI(host, AppConfig.URI_SYNC_MASTER, "?v=1.2"),
                new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Message msg;

                        // The state stays STATE_FETCHING until merge handles this message on the
                        // fetcher thread.
                        msg = _handler.obtainMessage(MERGE, responseString);
                        _handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        // Returning to idle lets the next submit be accepted after a failed
                        // request.
                        setStateType(STATE_IDLE);
                    }
                });
    }

    public void fetch(final Map.Entry<String, JsonElement> entry){

        String uri;
        String params;
        AsyncHttpClient client;
        ResponseHandler rhandler;

        client = getHttpClient();

        uri = AppContext.getURIByName( entry.getKey());
        rhandler = new ResponseHandler();
        rhandler.setEntry(entry);
        rhandler.setReference(this);

        // Keeps the first ten characters of the remote timestamp, so a yyyy-MM-dd HH:mm:ss value
        // sends only its yyyy-MM-dd part; a value shorter than ten characters throws
        // StringIndexOutOfBoundsException.
        params = "?updated_at=" + entry.getValue().getAsString().substring(0, 10);
        uri = getURI(host, uri, params );

        SimpleLog.warn("fetch url: " + uri);
        // Because the client is synchronous, ResponseHandler has already merged this category when
        // get returns.
        client.get(_ctx, uri, rhandler);
    }

    public void merge(String data){

        SimpleLog.warn("Start merge");
        SimpleLog.warn("Start merge data " + data);
        // Null text or malformed JSON resets the state so the fetcher does not stay busy.
        if(data == null){
            setStateType(STATE_IDLE);
            return;
        }

        JsonObject jsonObj;
        Set<Map.Entry<String, JsonElement>> fetch;

        try{
            jsonObj = jsonObjectFromString(data);
        }catch(JsonSyntaxException ex){
            SimpleLog.mark(ex.getLocalizedMessage());
            setStateType(STATE_IDLE);
            return;
        }

        SimpleLog.warn("json object: " + jsonObj);

        fetch = null;
        // JSON that is not an object gives null here, and then nothing is fetched.
        if( jsonObj != null){ fetch = diff(jsonObj); }

        SimpleLog.warn("json object fetch: " + fetch);

        /* Fetch only when there is outdated data. */
        if(fetch != null && !fetch.isEmpty()){
            SimpleLog.mark("outdated: " + fetch.toString());

            for(Map.Entry<String, JsonElement> mEntry: fetch){
                fetch(mEntry);
                SimpleLog.mark(mEntry.getKey() + " fetch complete");
            }
        }

        // Reached only after every outdated category has been requested and merged.
        setStateType(STATE_IDLE);
        SimpleLog.mark("fetch complete");
    }

    /**
     * Expects an object such as {"count":3,"items":[...]}. The key containing "count" gives the
     * record count, and the value of any other key becomes elements, the last one winning. A count
     * of zero or no count key saves nothing, so the SyncMaster date is not advanced.
     */
    public void merge(final Map.Entry<String, JsonElement> entry, String data){

        if(data == null) {
            return;
        }

        JsonObject jsonObject;

        try{
            jsonObject = jsonObjectFromString(data);
            SimpleLog.mark(data);
        }catch(JsonSyntaxException ex){
            SimpleLog.mark(ex.getLocalizedMessage());
            return;
        }

        // serialization for source of data
        JsonElement elements;
        int count;

        count = 0;
        elements = null;
        for(Map.Entry<String, JsonElement> item: jsonObject.entrySet()){
            if(item.getKey().contains("count")){
                count = item.getValue().getAsInt();
                continue;
            }else{
                elements = item.getValue();
            }
        }

        if(count > 0){ serialization(entry, elements); }
    }

    /**
     * Seeds the database from SyncMaster.json and one asset per category, named after the category
     * key plus ".json"; an unreadable category asset is logged and skipped while the others
     * continue.
     */
    public void migrate(){

        JsonObject      jsonObj;
        String          asset_str;
        AppContext      ctx;

        ctx = (AppContext)_ctx.getApplicationContext();
        try {
            asset_str = ctx.readJsonFromAsset("SyncMaster.json");
            if(asset_str == null){ return; }

            jsonObj = jsonObjectFromString(asset_str);
        } catch (IOException ex) {
            SimpleLog.mark(ex.getLocalizedMessage());
            return;
        } catch (JsonSyntaxException ex) {
            SimpleLog.mark(ex.getLocalizedMessage());
            return;
        }

        if (jsonObj != null) {
            for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                SimpleLog.mark(entry.getKey() + " migration begin");
                try {
                    merge(entry, ctx.readJsonFromAsset(entry.getKey() + ".json"));
                    SimpleLog.mark(entry.getKey() + " migrated successfully");
                } catch (IOException ex) {
                    SimpleLog.mark(ex.getLocalizedMessage());
                    continue;
                }
            }
        }

        // postInitDB runs after every category has been processed.
        setStateType(STATE_IDLE);
        SimpleLog.mark("migrated successfully.");

        ctx.postInitDB();

    }

    /**
     * Find data which out dated
     * @param jsonObj, json object with versions.
     * @return Set object of fetching
     */
    public Set<Map.Entry<String, JsonElement>> diff(JsonObject jsonObj){
        Set<Map.Entry<String, JsonElement>>         fetch;
        SyncMaster                                  sm;
        Date                                        remoteDate;

        SimpleLog.warn("Start diff");

        fetch = new HashSet<Map.Entry<String, JsonElement>>();
        // A category is fetched when it has no SyncMaster row, including when the lookup throws
        // DbException. A remote date that fails to parse reaches DateString.compare as null.
        for(Map.Entry<String, JsonElement> entry: jsonObj.entrySet()){

            sm = null; remoteDate = null;
            try{
                sm = Octopus.client().findFirstWith(
                        SyncMaster.class, "category", entry.getKey());

                /* Convert remote date string to date */
                remoteDate = DateString.stringToDate(entry.getValue().getAsString());

            }catch(DbException ex){
                SimpleLog.mark(ex.getLocalizedMessage());
            }catch(ParseException ex){
                SimpleLog.mark(ex.getLocalizedMessage());
            }

            if(sm == null){
                /* once the sync master not exist, it need to fetch all datas. */
                fetch.add(entry);
                continue;
            }

            /* Get date from local sync master */
            if(DateString.compare(sm.getDate(), remoteDate)){
                SimpleLog.mark("SyncMaster: " + sm.toString());
                continue;
            }

            /* if the data is obsoleted, add to fetch set*/
            fetch.add(entry);
        }

        return fetch;
    }

    /** Serializing json data */
    public void serialization(final Map.Entry<String, JsonElement> cat,
                              JsonElement array                        ){

        Gson         gson;
        List         records;
        SyncMaster   sm;
        Type         type;

        SimpleLog.mark("cat : " + cat);
        SimpleLog.mark("array : " + array);

        // The date pattern must match the timestamp format that the server uses in the record
        // fields.
        gson    = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        type    = getTypeByName(cat.getKey());

        sm = null;
        try{
            sm = Octopus.client().findFirstWith(SyncMaster.class, "category", cat.getKey());
        }catch(DbException ex){
            SimpleLog.mark(ex.getLocalizedMessage());
        }

        // A category seen for the first time gets a new SyncMaster whose id comes from
        // AppContext.getIdByName.
        if(sm == null) {
            sm = new SyncMaster();
            sm.setId(AppContext.getIdByName(cat.getKey()));
        }

        records  = gson.fromJson(array, type);
        SimpleLog.mark("Saved Records: " + records.toString());
        sm.setCategory(cat.getKey());
        try {
            sm.setDate(DateString.stringToDate(cat.getValue().getAsString()));
        } catch (ParseException e) {
            // An unparseable category time is stored as the epoch, Date(0).
            sm.setDate(new Date(0));
        }

        // Records are saved before the SyncMaster row, so if saving them throws, the date is not
        // advanced and the category still looks outdated.
        try {
            Octopus.client().saveOrUpdateAll(records);
            Octopus.client().saveOrUpdate(sm);
        } catch (DbException ex) {
            SimpleLog.mark("Serializing error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Malformed text throws JsonSyntaxException; valid JSON that is an array or a primitive
     * returns null.
     */
    public JsonObject jsonObjectFromString(String data) throws JsonSyntaxException{

        JsonElement jele;
        JsonParser  parser;

        parser = new JsonParser();
        jele = parser.parse(data);
        if(jele.isJsonObject()){
            return jele.getAsJsonObject();
        }
        else{
            return null;
        }
    }

    /**
     * Maps a category name to the Gson list type of its model class, and returns null for any
     * other name.
     */
    public Type getTypeByName(String name){
        if(name.equals(AppConfig.NAME_BOOK_XML)){
            return new TypeToken<List<BookXml>>(){}.getType();
        }else if(name.equals(AppConfig.NAME_EVENT)){
            return new TypeToken<List<Event>>(){}.getType();
        }else if(name.equals(AppConfig.NAME_MEMBER_HTML)){
            return new TypeToken<List<MemberHtml>>(){}.getType();
        }else if(name.equals(AppConfig.NAME_POLICY)){
            return new TypeToken<List<Policy>>(){}.getType();
        }else if(name.equals(AppConfig.NAME_SETTING)){
            return new TypeToken<List<Setting>>(){}.getType();
        }else if(name.equals(AppConfig.NAME_STAT)){
            return new TypeToken<List<Stat>>(){}.getType();
        }else if(name.equals(AppConfig.NAME_STAT_CAT)){
            return new TypeToken<List<StatCat>>(){}.getType();
        }else if(name.equals(AppConfig.NAME_TEMPLATE)){
            return new TypeToken<List<Template>>(){}.getType();
        }
        else {
            return null;
        }
    }


    private void setContext(Context ctx){
        _ctx = ctx.getApplicationContext();
    }

    private AsyncHttpClient getHttpClient(){
        return _httpClient;
    }

    private FetcherHandler getHanlder(){
        return _handler;
    }

    private String getURI(String host, String path, String params){
        SimpleLog.mark("fetch getURI:https://" + host + "/api" + path + ".json" + params);
        return ("https://" + host + "/api" + path + ".json" + params);
    }

    private int getStateType(){
        return _stateType;
    }

    private void setStateType(int state){
        _stateType = state;
    }

    /**
     * Runs on the fetcher thread; a message whose code is not FETCH, MERGE or MIGRATE is ignored.
     */
    private class FetcherHandler extends Handler{

        private WeakReference<Fetcher>   _weakRef;

        @Override
        public void handleMessage(Message msg){

            Fetcher fetcher = getReference();
            if(fetcher == null){
                return;
            }

            switch(msg.what){
                case FETCH:
                    fetcher.fetch();
                    break;

                case MERGE:
                    fetcher.merge((String) msg.obj);
                    break;

                case MIGRATE:
                    fetcher.migrate();
                    break;

            }
        }

        private Fetcher getReference(){
            return (_weakRef != null)? _weakRef.get(): null;
        }

        public void setReference(Fetcher obj){
            _weakRef = new WeakReference<>(obj);
        }
    }

    /**
     * Carries the category entry with the request, so merge knows which table and date the
     * response belongs to.
     */
    private class ResponseHandler extends TextHttpResponseHandler{

        private WeakReference<Fetcher>          _weakRef;
        private Map.Entry<String, JsonElement>  entry;

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Fetcher fetcher;

            fetcher = getReference();
            if(fetcher != null) {
                fetcher.merge(getEntry(), responseString);
            }
            // The entry is cleared only after success; on failure it stays set, so onFailure can
            // log the category key.
            setEntry(null);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                              Throwable throwable) {
            SimpleLog.mark(getEntry().getKey() + "fetch failed: " + throwable.getLocalizedMessage());
        }

        public Map.Entry<String, JsonElement> getEntry(){
            return this.entry;
        }

        public void setEntry(Map.Entry<String, JsonElement> entry){
            this.entry = entry;
        }

        public Fetcher getReference(){
            return (_weakRef != null)? _weakRef.get(): null;
        }

        public void setReference(Fetcher obj){
            _weakRef = new WeakReference<>(obj);
        }
    }
}
