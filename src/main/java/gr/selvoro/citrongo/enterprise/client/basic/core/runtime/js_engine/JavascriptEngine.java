package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine;

import android.content.Context;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.Invoker;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.Action;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action.ActionManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Properties;

import timber.log.Timber;

/**
 * Central creation of the javascript engine
 * 
 * initialize global variables, host configurations, js-libraries
 * expose the JSEngine object to javascript for calling Engine actions
 */
public class JavascriptEngine {
	
	private V8JSEngine mRuntime ;
    private Context mContext;
    private String mAppId, mAppIdNoPrefix;

	/**
	 * Starts the runtime before initialize(), which posts the bundled scripts to it. Java calls
	 * from scripts use the prefixed id; the extra-include lookup uses the id as given.
	 */
	public JavascriptEngine(Context context, String appId) {

		Timber.d("JSEngine: initializing new javascript engine");


        mContext = context;
        mAppIdNoPrefix = appId;
        mAppId =  ActionManager.generateCallerApplicationId(appId);

		mRuntime = new V8JSEngine("",true) {

			@Override
			protected void setup(V8 runtime) {

				InvokeInJSEngine invokeInJSEngine = new InvokeInJSEngine();
				V8Object v8InvokeInJSEngine = new V8Object(runtime);
				// Gives scripts a navigator.userAgent, as a browser would.
				V8Object navigator = new V8Object(runtime).add("userAgent",JavascriptEngine.this.getUserAgent());

                runtime.add("navigator", navigator);
				// Scripts call JSEngine.invoke, JSEngine.invokeAsync and JSEngine.log; these JS
				// names differ from the Java method names registered below.
				runtime.add("JSEngine", v8InvokeInJSEngine);
				// Lets shared scripts detect that they run inside this engine.
				runtime.add("isInJSEngine", true);

                //define exposed methods
				v8InvokeInJSEngine.registerJavaMethod(invokeInJSEngine, "executeAction", "invoke",
                        new Class[] {String.class});

				v8InvokeInJSEngine.registerJavaMethod(invokeInJSEngine, "executeActionAsync", "invokeAsync",
                        new Class[] {String.class, String.class, String.class});

				v8InvokeInJSEngine.registerJavaMethod(invokeInJSEngine, "log", "log",
                        new Class[] {String.class});

                //cleanup
				v8InvokeInJSEngine.release();
                // Both releases free only the Java-side handles. The objects stay reachable
                // through the globals added above, so the methods must be registered before
                // release.
                navigator.release();
			}
		};
		mRuntime.start();
		initialize();

	}

    /**
     * General purpose method executing arbitrary javascript in the engine
     */
    public void executeJavascipt(String javascript) {
        // Resource reads return "" on failure, so a missing script is skipped here instead of
        // being posted.
        if (javascript==null||javascript.trim().length()==0) {
            Timber.d("JSEngine: executing null or empty script, do nothing");
            return ;
        }
        Timber.d("JSEngine: executing javascript [" + javascript + "]");
        mRuntime.postMessage(javascript);

    }

    /**
     * Initialize js-engines's runtime environment
     */
	private void initialize() {

        // Scripts are posted in this order. __GO_HOST_CONFIG is defined before go.min.js, and the
        // app's extra include comes last.
        String jquery = readCommonResource("js/jquery-je.min.js");
        executeJavascipt(jquery);
        String dateLogic = readCommonResource("js/date.format.min.js");
        executeJavascipt(dateLogic);
        // DEBUG is always true here.
        String hostlibs = "var __GO_HOST_CONFIG = {ENV: 'JSENGINE' , DEBUG : " + String.valueOf(true) + " }";
        executeJavascipt(hostlibs);
        String gojs = readCommonResource("js/go.min.js");
        executeJavascipt(gojs);
        // Looked up by the unprefixed id.
        String js = readExtraIncludeJS(mAppIdNoPrefix);
        executeJavascipt(js);

	}

    /**
     * terminates/shutdown the runtime environment. After this call returns the this javascript engine will be unusable!
     */
	public void terminate() {
		
		Timber.d("JSEngine: shutting down javascript engine");
		
		// Shutdown is requested only once. Clearing the reference below makes a second terminate a
		// no-op.
		if(mRuntime!=null && !mRuntime.isShuttingDown() && !mRuntime.isTerminating() &&!mRuntime.hasTerminated())
			mRuntime.shutdown();
		mRuntime = null;
		
	}

	/**
	 * Joins lines with "\n", adding one after the last line too. Any exception yields "".
	 */
	private String read(InputStream resource) {
		
		String data = "";
		try { 
			
			//get the contents of the file
			BufferedReader br = new BufferedReader(new InputStreamReader(resource));
		
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while(line!=null) {

				//append the contents of the file to a string buffer
				sb.append(line).append("\n");
				line = br.readLine();

			}
			
			this.safeClose(resource);
			this.safeClose(br);
			data = sb.toString();
			
		} catch (Exception e) {
			Timber.d(e, e.getMessage());
	
		} 
		
		 
		return data;
		
	}

	/**
	 * A missing or unreadable resource yields "" rather than an exception.
	 */
	private String readCommonResource(String fileName){
        String contents = "";
        try{
            contents = read(new FileInputStream(ResourceHelper.getApplicationCommonResources(fileName)));
        }catch(Exception e){
            Timber.d(e, e.getMessage());
        }

        return contents;
    }

    private String readExtraIncludeJS(String appid) {

        String data = "";
        try {

            data = read(new FileInputStream(ResourceHelper.getApplicationExtraJSInclude(appid)));

        } catch (Exception e) {
            Timber.d(e, e.getMessage());

        }


        return data;

    }


	/**
	 * Close failures are logged and ignored.
	 */
	private void safeClose(Closeable in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
			Timber.d(e, e.getMessage());
		}
	}
	
	/**
	 * Get the browser's userAgent property <br/><br/>
	 * <code>navigator.userAgent</code>
	 * @return user agent string
	 */
    private String getUserAgent() {
    	// Null if the system property is unset.
    	String userAgent = System.getProperty("http.agent");
    	Timber.d( "JSEngine: userAgent -> " + userAgent );
        return userAgent;
    }
	
    /**
     * Splits on '&' and the first '=' of each pair, then URL-decodes both sides.
     * "action=x&v=a%20b=c" gives action="x" and v="a b=c". A pair without '=' throws, which ends
     * parsing and keeps the pairs read so far. Null input gives empty properties.
     */
    private Properties parseParameters(String inputParams) {
		Properties properties = new Properties();
		try {
			String[] parameters = inputParams.split("&");
			for (String p : parameters) {
				int index = p.indexOf("=");
				String left = p.substring(0, index);
				String right = p.substring(index + 1);
				properties.put(URLDecoder.decode(left, "UTF-8"), URLDecoder.decode(right, "UTF-8"));
			}
		} catch (Exception e) {
			Timber.d(e, e.getMessage());
		}
		return properties;
	}



    //---------------------------------------------------------------------------------------------
    //Extensions
    //---------------------------------------------------------------------------------------------



	/**
	 * JavaScript engine invoker class, exposed inside the JavaScript 
	 * engine's runtime for access to the engine's invoker
	 */
	public class InvokeInJSEngine {

		public InvokeInJSEngine() {
		}

        /**
         * Executes an engine action
         * @param sdata a url-encoded request, the "action" parameter names the action to invoke
         * @return the action's result as a JSON string, or null on failure
         */
		public String executeAction(String sdata) {

			// Stays null if parsing, lookup or invocation throws.
			String res = null;
			try {
				
				Properties params = parseParameters(sdata);
				Timber.d("JSEngine: InvokeInJSEngine.executeAction(" + params.getProperty("action") + ") ");

                //invoke action and get the response in JSON
                Action invoker = Invoker.forAction( params.getProperty("action"));
                // Invoked with the prefixed application id.
				res = invoker.invoke(params, mAppId, null).toJSONStr();
				Timber.d( "JSEngine: InvokeInJSEngine.executeAction(" + params.getProperty("action") + ") results: " + res);

			} catch (Exception e) {
				Timber.d(e,"JSEngine: Exception while invoking engine action");
			}
			
			return res;
			
		}



        /**
         * Executes an engine action in a separate thread
         * @param fdata a url-encoded request, the "action" parameter names the action to invoke
         * @param fcallback javascript function to be executed when the action result arrives (see method createCallback)
         * @param fextras extra data passed to the callback (see method createCallback)
         */
		public void executeActionAsync(final String fdata, final String fcallback, final String fextras) {

			// Starts one new thread per call. The callback runs only for a non-null result, so a
			// failed action never calls back. The result goes back through executeJavascipt rather
			// than being called from this thread.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						
						String res   = executeAction(fdata);
						if(res!=null) {
							// run the callback javascript with the action result
							String javascript = ActionManager.createCallback(fcallback, res, fextras);
							executeJavascipt(javascript);
						}
					} catch (Exception e) {
						Timber.d(e,  e.getMessage() );
					}
				}
			};
			t.start();
		}
		
		/**
		 * A null message is replaced by a fixed text. Both cases log at warn level.
		 */
		public void log(String text) {
			if(text!=null) {
				Timber.w(text);
			}
			else {
				Timber.w("Error: Empty or null message");
			}
		}
	}




}
