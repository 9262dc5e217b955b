/*
 * Fetches the JSON or XML text that an HttpPropInfo points at and turns it into allowed values.
 * getAllowedValues calls getRawData, which first tries the ehcache cache under the info's cache
 * key. On a miss, it runs an HttpRequestCallable on a shared thread pool, waits up to one minute,
 * and stores the text. The text then goes to the parser chosen by the info's format.
 */
package com.torrotix.air.property.prop_def.http;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.parser.JsonParser;
import com.torrotix.air.property.prop_def.parser.XmlParser;
import com.torrotix.commons.util.logging.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class HttpPropInfoHelper {

    final static Logger log = Logger.getLogger(HttpPropInfoHelper.class);

    /**
     * Static, so every helper instance shares one pool; a cached pool reuses idle threads and adds
     * new ones while requests overlap.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    
    /**
     * Looked up by name once per instance; if no cache of that name exists this is null, the
     * lookups and stores below are skipped, and every call goes to the network.
     */
    private Cache cache = CacheManager.getInstance().getCache("httpPropCache");

    public HttpPropInfoHelper() {
    }

    /**
     * Returns allowed values for the property.
     *
     * @return List&lt;PropDefAllowedValue&gt;
     */
    public List<PropDefAllowedValue> getAllowedValues(HttpPropInfo info) {
        List<PropDefAllowedValue> result = new ArrayList<PropDefAllowedValue>();

        String rawData = null;
        // Fetch failures, including errors raised in the worker thread and rethrown by Future.get,
        // reach the caller; a timeout gets its own message.
        try {
            rawData = getRawData(info);
        } catch (TimeoutException e) {
            throw new TranslatableException("Timed out while retrieving property data.", new Object[] {});
        } catch (Exception e) {
            throw new TranslatableException("An error occured while retrieving property data.", e, new Object[] {});
        }
        
        // Parse failures are only logged at trace level, so the caller then gets the empty list
        // created above.
        try {
            if (info.getFormat() == HttpPropInfo.HttpDataFormat.JSON) {
                result = JsonParser.parseJson(rawData, info);
            }
            else if (info.getFormat() == HttpPropInfo.HttpDataFormat.XML) {
                result = XmlParser.parseXml(rawData, info);
            }
        } catch (Exception e) {
            LogUtil.logTrace(log, "Retreiving properties from HTTP service failed", e);
        }
        return result;
    }
    
    /**
     * Gets the raw data from the external data service. Sends a HTTP GET 
     *     request with a thread and requests results within 1 minute.
     * 
     * @return The raw data as a string.
     * @throws TimeoutException
     */
    String getRawData(HttpPropInfo info) 
            throws Exception {
        String result = attemptRestoreFromCache(info);

        if (result == null) {
            HttpRequestCallable request = 
                new HttpRequestCallable(info);
            Future<String> future = executor.submit(request);
            
            try {
                result = future.get(1, TimeUnit.MINUTES);
            }
            catch (TimeoutException e) {
                // Interrupts the worker so it stops once the caller has given up.
                future.cancel(true);
                throw e;
            }
            
            // The key holds only username and url, as in HttpPropInfo[u@U], so infos with the same
            // pair share cached text even when their format or paths differ.
            cache(info, result);
        }
        
        return result;
    }
    
    private String attemptRestoreFromCache(HttpPropInfo info) {
        String result = null;
        
        if (cache != null) {
            Element element = cache.get(info.getCacheKey());
            
            if (element != null) {
                result = (String) element.getValue();
            }
        }
        
        return result;
    }
    
    private void cache(HttpPropInfo info, String data) {
        if (cache != null) {
            cache.put(new Element(info.getCacheKey(), data));
        }
    }
}
