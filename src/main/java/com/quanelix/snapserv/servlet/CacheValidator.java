package com.quanelix.snapserv.servlet;

public interface CacheValidator {

    /**
     * This method validates the input. This is very useful when dealing with static
     * files. In this case the name of a file never changes even though the contents
     * of the file may change. In order to detect this, this method is called. If the
     * input contains results that indicate that the source file has changed, the
     * follwing should be put into the result:
     *    <code>KEY_USE_OF_CACHE_ALLOWED, VALUE_FALSE</code>
     * If the Cache data is valid, then put:
     * 	  <code>KEY_USE_OF_CACHE_ALLOWED, VALUE_TRUE</code>
     * It may also be necessary to invalidate the cache based on validity of the data.
     * The follwing invalidation methods could be called:
     * 	  <code>invalidateSessionCache, invalidateAllCaches</code>
     *
     * @result The contents of the result should contain at least the follwing key and value.
     * 
     * <pre>KEY_USE_OF_CACHE_ALLOWED, VALUE_TRUE</pre>
     * <pre>KEY_USE_OF_CACHE_ALLOWED, VALUE_FALSE</pre>
     **/
    ContentHandlerResult validateCache(ContentHandlerInput input);
}
