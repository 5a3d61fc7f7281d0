package io.norvimex.riks.box;

import io.norvimex.util.Worker;

/**
 * This adapter allows the asynchronous creation of a whitelist-object
 * by implementing the interface {@link RiksWhitelist} using lambdas or method-references.
 */
public class AsynchronousWhitelistAdapter implements RiksWhitelist {

    /**
     * Functional interface for the allowedForKey-function.
     */
    @FunctionalInterface
    public interface AllowedForKey {
        void allowedForKey(String uid, String namespace, String symkey, Callback callback);
    }
    private final AllowedForKey allowedForKey;

    /**
     * Functional interface for the newKey-function.
     */
    @FunctionalInterface
    public interface NewKey {
        boolean newKey(String symkey);
    }
    private final NewKey newKey;

    public AsynchronousWhitelistAdapter(AllowedForKey allowedForKey, NewKey newKey){
        this.allowedForKey = allowedForKey;
        this.newKey = newKey;
    }

    @Override
    public final synchronized boolean allowedForKey(String uid, String namespace, String symkey) {
        //the callback-object containing the result of the evaluation
        final Callback callback = new Callback();

        /*
         * Submits a runnable-object to the default Worker-threadpool.
         * The run-method will execute allowedForKey and return the result to the callback-object.
         */
        Worker.submit(()->{
            allowedForKey.allowedForKey(uid, namespace, symkey, callback);
        });

        try{
            boolean result;

            //wait for callback to be called
            synchronized (callback){
                while (!callback.done) {
                    callback.wait();
                }

                //retrieve the result
                result = callback.result;
            }

            //return the result
            return result;
        } catch (InterruptedException e) {   //fallback: disallow the request if an exception was thrown
            return false;
        }
    }

    @Override
    public final synchronized void newKey(String symkey) {
        /*
         * Submits a runnable-object to the default Worker-threadpool.
         * The run-method will execute the newKey-function.
         */
        Worker.submit(()->{
            //execute the newKey
            newKey.newKey(symkey);
        });
    }

    /**
     * Implements a simple callback-class that will wakeup a waiting thread once a result has been set.
     */
    public class Callback{
        boolean result = false;
        boolean done = false;

        public void callback(boolean result){
            synchronized (this){
                this.result = result;
                this.done = true;
                this.notifyAll();
            }
        }
    }
}
