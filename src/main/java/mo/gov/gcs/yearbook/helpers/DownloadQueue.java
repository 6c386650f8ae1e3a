/*
 * Holds pending download operations as a singleton list backed by a Vector. push appends,
 * pushAtFront inserts at index 0, and pop and popAt remove and return an entry, or null when there
 * is nothing at that position. setup creates the Vector, so it must run before any other call.
 */
package mo.gov.gcs.yearbook.helpers;

import android.content.Context;

import java.util.Vector;

import mo.gov.gcs.yearbook.AppContext;
import mo.gov.gcs.yearbook.helpers.DownloadManager.Operation;

/**
 * Queue contain the file download operations.
 */
public class DownloadQueue {

    private static final DownloadQueue _instance = new DownloadQueue();
    private AppContext _appContext;
    private Vector<Operation> _operationQueue;


    public static final DownloadQueue my(){
        return _instance;
    }

    public void setup(Context ctx){
        _appContext     = (AppContext) ctx.getApplicationContext();
        // Calling setup again replaces the Vector and drops every queued operation.
        _operationQueue = new Vector<Operation>();
    }

    public void push(Operation op){
        _operationQueue.add(op);
    }

    public void pushAtFront(Operation op){
        _operationQueue.insertElementAt(op, 0);
    }

    public Operation pop(){
        Operation op;

        op = null;
        if(!_operationQueue.isEmpty()){
            op = _operationQueue.remove(0);
        }

        return op;
    }

    public Operation popAt(int idx){
        Operation op;

        op = null;
        // A negative idx passes this check, and Vector.remove then throws
        // ArrayIndexOutOfBoundsException.
        if(idx < _operationQueue.size()) {
            op = _operationQueue.remove(idx);
        }

        return op;
    }

    public boolean isEmpty(){
        return _operationQueue.isEmpty();
    }

    public int size(){
        return _operationQueue.size();
    }

    /**
     * Returns the live Vector itself, so changes made through it or by later pushes are visible to
     * the caller.
     */
    public Vector<Operation> getQueue(){
        return _operationQueue;
    }

}
