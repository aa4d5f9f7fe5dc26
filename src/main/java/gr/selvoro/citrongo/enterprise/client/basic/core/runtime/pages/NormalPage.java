package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ContentValuesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ActionInterpreter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodArrayParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodReferenceParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.RefreshableItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.PageOptionsMenu;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePoolListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.VariableListener;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NormalPage extends ApplicationPage implements NamedVariablePoolListener {

	private static final String PAGEVARIABLES = "variables";
	private static final String PAGECOMMAND = "command";
	private static final String PAGEPARAMETERS = "parameters";
	
	private static final String PAGE_EXPIRE = "expire";
	private static final String PAGE_AUTO_COMMAND = "autocommand";
	private static final String PAGE_AUTO_COMMAND_ACTION = "action";
	
	private static final String PAGE_HISTORY_ATTRIBUTE = "history";
	
	/**
	 * The attribute 'hidden' of the page root node. Used for Ghost Pages.
	 * 1-The page is 'hidden' and the view navigation ignores it.<br/>
	 * 0-The page is visible in view navigation. 
	 */
	private static final String PAGE_HIDDEN_ATTRIBUTE = "hidden";
	
	private static final String TITLE = "title";
	
	private static final String VARIABLESLISTENER = "listener";
	
	private static final String LISTENER_WATCHFOR = "watchfor";
	private static final String LISTENER_ONCHANGE = "onchange";
	private static final String LISTENER_ID = "id";
	
	// The id of the menu items starts at this number + the position of the item.
	private static final int MENU_ITEM_ID_BASE = 100;
	
	private static final String COMMAND_ACTION = "action";
	private static final String COMMAND_LABEL = "label";
	private static final String COMMAND_PRIORITY = "priority";
	private static final String COMMAND_IMAGE_SOURCE = "img";
	
	private ArrayList<VariableListener> _variableListeners;
	private NamedVariablePool _variables;
	
	private PageOptionsMenu _optionsMenu;
	
	private boolean _lockOrientationOnDevices = false;
	
	protected NamedVariablePool _parameters;
	protected ArrayList<String> _parameterList;
	protected ArrayList<NamedVariable> _parametersFromCallerForProcessing;
	protected ApplicationPage.RequiredOrientation _requiredOrientation;
	protected ApplicationPage.RequiredOrientation _tabletRequiredOrientation = ApplicationPage.RequiredOrientation.Portrait;
	
	
	/**
	 * List of all the commands we can use in the pages.
	 */
	private ArrayList<ActionDescriptor> _pageCommands;
	
	protected View _pageView; 
	
	/**
	 * The current context for the page.
	 */
	protected Context _context;

	protected VirtualMachineExecutionContext _vm;
	
	protected boolean _pageIsDying = false;
	
	/**
	 * Object that will be used for synchronization between the page and the virtual machine for the case of
	 * refreshing the full page operation.
	 */
	private PageRefreshSynchronizer _pageRefreshSynchronizer = new PageRefreshSynchronizer();
	
	/**
	 * Denotes whether the page should be classified as a V2 page or not.
	 */
	private boolean _isV2Page;
	
	/**
	 * The list of views that need to be refreshed when changing orientation.
	 */
	private ArrayList<View> _viewsToRefreshBackground;
	
	/**
	 * The list of menu views that need to be refreshed when changing orientation.
	 */
	private ArrayList<View> _viewsToRefreshMenuBackground;
	
	
	/**
	 * Both pools are named after the page. The compilation flag locks orientation; the lock is
	 * applied when the layout is created.
	 */
	public NormalPage(String name) {

		super(name);

		_parameters = new NamedVariablePool(name);
		_variables = new NamedVariablePool(name);
		_requiredOrientation = ApplicationPage.RequiredOrientation.Unspecified;
		_isV2Page = false;
		
		_viewsToRefreshBackground = new ArrayList<View>();
		_viewsToRefreshMenuBackground = new ArrayList<View>();
		
		if (CompilationConfiguration.isEsteeLaunderSpecialMonkey()) {
			_lockOrientationOnDevices = true;
		}
		
	}
	
	
	public NormalPage(String name, boolean isV2Page) {
		
		this(name);
		_isV2Page = isV2Page;
		
	}
	
	
	@Override
	public void createView(Activity hostActivity, String pagesource, VirtualMachineExecutionContext vmDataInstance) throws JSONException, Exception {
		
		// Once the page is dying, creation is skipped completely and no view is built.
		if (!_pageIsDying) {
			
			_context = hostActivity;
			
			_vm = vmDataInstance;
			
			if (CompilationConfiguration.shouldDumpIRISOnPageCreation()) {
				Timber.d(pagesource);
			}
			
			String preprocessedPageSource = pagesource;
			// The date placeholders are rewritten on the raw text before JSON parsing.
			preprocessedPageSource = ActionInterpreter.preprocessENVCalendarDate(preprocessedPageSource);
			
			checkForGPSVariables(preprocessedPageSource);
			
			JSONObject page = new JSONObject(preprocessedPageSource);
			
			// The title key is required; getString throws when it is missing, and page creation
			// fails.
			setTitle(page.getString(TITLE));
			
			// This runs before the key loop so the home command is first in _pageCommands and,
			// when present, gets menu id 100. parsePageCommands only creates the list if it is
			// missing, so it keeps this entry.
			createReturnToHomeCommand(vmDataInstance);
					
			Iterator<String> topLevelKeysIter = page.keys();
			while (topLevelKeysIter.hasNext()) {
				
				String topLevelKey = topLevelKeysIter.next();
				
				processPageNode(page, topLevelKey);
				
			}
			
			// We add the variable listeners to the page's variable pool if some listeners have been
			// added during the process.
			if (_variableListeners != null) {
				
				for (VariableListener listener : _variableListeners) {
					_variables.addVariableListener(listener);
				}
				
			}
			
			if ((_pageCommands != null) && !_pageCommands.isEmpty()) {
								
				_optionsMenu = new PageOptionsMenu();
				
				// Ids follow list order: 100, 101, 102 and so on. The priority is passed
				// separately as the display order.
				int menuItemId = MENU_ITEM_ID_BASE;
				
				for (ActionDescriptor action : _pageCommands) {
					int menuItemOrder = action.getPriority();
					String menuItemTitle = action.getLabel();
					String menuItemAction = action.getAction();
					
					String menuItemImageSource = null;
					int menuItemImageResourceId = 0;

					if (action.getImageSource() != null) {
						
						// Force image to have the proper size for the current density.
						menuItemImageSource = getResizedImageSource(action.getImageSource());
						
					}
					
					if (action.getImageResourceId() != 0) {
						
						menuItemImageResourceId = action.getImageResourceId();
						
					}
					
					OptionsMenuItem menuitem = new OptionsMenuItem(menuItemId, menuItemOrder, menuItemTitle, menuItemAction);

					// A file image takes precedence over a drawable resource id when a command has
					// both.
					if (menuItemImageSource != null) {
						
						menuitem.setImageSource(menuItemImageSource);
						
					} else if (menuItemImageResourceId != 0) {
						
						menuitem.setImageResourceId(menuItemImageResourceId);
						
					}
					
					_optionsMenu.add(menuitem);
					
					menuItemId++;
					
				}
				
			}
			
			// This must run after the key loop because the "parameters" key fills _parameterList,
			// and JSON key order is not fixed.
			processPageParameters();
			
			// Creates the visual layout of the page. This is independent of the
			// components in it.
			if (!_isV2Page) {

				createPageVisualLayout(hostActivity, vmDataInstance);

			}
			
		}
		
	}

	
	private String getResizedImageSource(String imageSource) {
		
		//Look for name and create new name based on the filename and the current density
		String originalImageSourceName = imageSource;
		boolean imagefromRawResource = false;
		int sourceImageId = -1;
		
		if (RawResourcesReader.referesToRawResource(imageSource)) {
			
			String resourceType = RawResourcesReader.getTypeFromResourceReference(imageSource);
			String name = RawResourcesReader.getBaseNameFromResourceReference(imageSource);
			
			imagefromRawResource = true;
			sourceImageId = RawResourcesReader.getIdForResource(_context, resourceType, name);
			
			originalImageSourceName = "/" +	RawResourcesReader.getNameFromResourceReference(imageSource);
			
		}
		
		originalImageSourceName = FileSystemLocations.getApplicationResourcesDirAbsolutePath(
				) + "/" + originalImageSourceName;
		
		// This suffix is inserted before the extension to name the resized copy, which is kept
		// next to the original. Example: "icon.png" becomes "icon" + suffix + ".png".
		String resizedNameSuffix = "dxPtW4dPEKhbObEbOQ8j-dSqj0IC2T9atk6Ts0hHA";
		
		final String newImageSourceName = FilenameUtils.removeExtension(originalImageSourceName) + resizedNameSuffix						
				+ "." + FilenameUtils.getExtension(originalImageSourceName);
		
		File newImageSourceFile = new File(newImageSourceName);
		
		
		// An existing copy is reused as is, without checking its size against the current density.
		if (!newImageSourceFile.exists()) {
		
			//If not, create image with the desired properties and save it to the appropiate directory
			Bitmap originalImage;
			
			if (imagefromRawResource) {
				
				originalImage = RawResourcesReader.readAsDrawable(_context, sourceImageId);
				
			} else {
				
				originalImage = BitmapFactory.decodeFile(originalImageSourceName);
				
			}
			
			if (originalImage != null) {
				
				int desiredWidth = getRequiredWidthForCurrentDensity();
				int desiredHeight = getRequiredHeightForCurrentDensity();
				
				// An image that already has the target size is not rewritten, and the original
				// path is returned. The same happens when the image cannot be decoded or the write
				// fails.
				if ((originalImage.getWidth() != desiredWidth) || (originalImage.getHeight() != desiredHeight)) {
					
					// Each axis is scaled on its own, so the aspect ratio is not kept. Example: a
					// 48x24 image on a High density screen (72x72) scales by 1.5 and 3.0.
					float ratioWidth = (float) desiredWidth / originalImage.getWidth();
					float ratioHeight = (float) desiredHeight / originalImage.getHeight();
					
					Matrix scaleMatrix = new Matrix();
					scaleMatrix.postScale(ratioWidth, ratioHeight);
					
					Bitmap resizedBitmap = Bitmap.createBitmap(originalImage, 0, 0, 
							originalImage.getWidth(), originalImage.getHeight(), scaleMatrix, true);
					
					if (resizedBitmap != null) {
						
						OutputStream newImageStream = null;
						
						try {
							
				            newImageStream = new FileOutputStream(newImageSourceFile);
				            
				            // PNG is lossless, so the quality value has no effect here.
				            if (!resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, newImageStream)) {
				            	throw new IOException("Could not write resized image " + newImageSourceName);
				            }
				            
				            newImageStream.flush();
				            newImageStream.close();
				            newImageStream = null;
				            
				            // Only after a successful write does the caller get the new path.
				            originalImageSourceName = newImageSourceName;
				            
				        } catch (FileNotFoundException e) {
				        	Timber.e(e, "Could not create resized image %s", newImageSourceName);
				        } catch (IOException e) {
				        	Timber.e(e, "Could not write resized image %s", newImageSourceName);
				        } finally {
				        	
				        	// A stream still open here means the write failed, so the partial file is removed.
				        	if (newImageStream != null) {
				        		
				        		try {
				        			newImageStream.close();
				        		} catch (IOException e) {
				        			Timber.e(e, "Could not close resized image %s", newImageSourceName);
				        		}
				        		
				        		if (newImageSourceFile.exists() && !newImageSourceFile.delete()) {
				        			Timber.e("Could not delete partial resized image %s", newImageSourceName);
				        		}
				        		
				        	}
				        	
				        }
						
					}
										
				}
				
			}
			
		} else {
			
			originalImageSourceName = newImageSourceName;
			
		}
		
		
		return originalImageSourceName;
		
	}
	
	
	/**
	 * Returns required height for icons based on the current device density.
	 * 
	 * @return The required height for icons.
	 */
	private int getRequiredHeightForCurrentDensity() {
		
		// Icon edge length in pixels, with 36 as the base. High is 72, ExtraExtraHigh is 144,
		// UltraHigh is 288, and UltraLow is 36*2/3 = 24 in integer math. Densities not listed keep
		// 36.
		int height = 36;
		DeviceProperties.ScreeenDensity density = DeviceProperties.getScreenDensityDPI();
		
		switch (density) {
		
			case UltraHigh:
				height = 36 * 8;
			break;
			
			case ExtraExtraExtraHigh:
				
				height = 192;
			
			break;
			
			case ExtraExtraHigh:
				
				height = 36 * 4;
			
			break;

			case ExtraHigh:

				height = 96;
			
			break;
			
			case High:

				height = 36 * 2;
			
			break;
			
			case Medium:

				height = 48;
			
			break;

			case UltraLow:

				height = 36 * 2 / 3;

			break;

			default:

			break;
		
		}
		
		return height;
		
	}
	

	/**
	 * Returns required width for icons based on the current device density.
	 * 
	 * @return The required width for icons.
	 */
	private int getRequiredWidthForCurrentDensity() {
		
		// Must stay equal to the height table, because icons are produced as squares from these
		// two values.
		int width = 36;
		DeviceProperties.ScreeenDensity density = DeviceProperties.getScreenDensityDPI();
		
		switch (density) {
		
			case UltraHigh:
			
				width = 36 * 8;
			
			break;

			case ExtraExtraExtraHigh:
			
				width = 192;
			
			break;
			
			case ExtraExtraHigh:

				width = 36 * 4;
			
			break;
			
			case ExtraHigh:

				width = 96;
			
			break;
			
			case High:

				width = 36 * 2;
			
			break;
			
			case Medium:
			
				width = 48;
			
			break;

			case UltraLow:
			
				width = 36 * 2 / 3;
			
			break;

			default:
			
			break;
		
		}
		
		return width;
		
	}
	
	
	
	/**
	 * Unless this is a white label application, creates a command that allows to return
	 * to the menu page from the current page.
	 * 
	 * @param vm The virtual machine providing the startup page name.
	 */
	private void createReturnToHomeCommand(VirtualMachineExecutionContext vm) {
		
		// No home command is added on the startup page, compared case-insensitively, or when the
		// page has no id.
		if ((getId() != null) && (!getId().equalsIgnoreCase(vm.getStartupPageName()))) {
			
			if (_pageCommands == null) {
				_pageCommands = new ArrayList<ActionDescriptor>();
				
			}
			
			if (!CompilationConfiguration.isSomeWhiteLabelApplication()) {
				
				// Create a page command for returning to the default application's menu page.
				ActionDescriptor pageCommandDescriptor = new ActionDescriptor("cgo:backToMenu()", 
						_context.getString(R.string.HOME_PAGE_MENU_CAPTION), 999, R.drawable.ic_action_apps);
				
				_pageCommands.add(pageCommandDescriptor);
				
			}
			
		}
		
	}
	
	/**
	 * Determines if during the page creation process we should monitor the usage of the GPS variables.
	 */
	private void checkForGPSVariables(String pageSource) {
		
		// The raw page text is scanned for these exact tokens, so location updates start before
		// any component asks for the values.
		if ((StringUtils.contains(pageSource, "${ENV:Longitude}")) || (StringUtils.contains(pageSource, "${ENV:Latitude}"))) {
			
			VirtualMachine.getVMExecutionContext().startLocationUpdates();
			
		}
		
	}
	
	
	/**
	 * Processes the page node that has the key specified.
	 * 
	 * @param page The page to process.
	 * @param topLevelKey The page's key.
	 * 
	 * @throws JSONException JSONException
	 * @throws Exception Exception
	 */
	private void processPageNode(JSONObject page, String topLevelKey)
			throws JSONException, Exception {
		
		if (topLevelKey != null) {
			
			// We process the page's parameters.
			if (topLevelKey.equalsIgnoreCase(PAGEPARAMETERS)) {
				
				parsePageParameter(page);
				
			} else if (topLevelKey.equalsIgnoreCase(PAGEVARIABLES)) {
				
				// We process the page's variables.
				parsePageVariables(page);
				
			} else if (topLevelKey.equalsIgnoreCase(VARIABLESLISTENER)) {
				
				// We process the page's listeners. 
				parsePageListener(page);
				
			} else if (topLevelKey.equalsIgnoreCase(PAGECOMMAND)) {
				
				// We create the page's commands.
				parsePageCommands(page);
				
			} else if (topLevelKey.equalsIgnoreCase(PAGE_HIDDEN_ATTRIBUTE)) {
				
				// Page 'ghost' mode.
				parsePageHiddenAttribute(page);				
				
			} else if (topLevelKey.equalsIgnoreCase(PAGE_HISTORY_ATTRIBUTE)) {

				// Page 'history' mode.
				parsePageHistoryAttribute(page);				
				
			} else if (topLevelKey.equalsIgnoreCase(PAGE_EXPIRE)) {
				
				parsePageExpirationAttribute(page);
				
			}

		}

	}



	private void parsePageExpirationAttribute(JSONObject page)
			throws JSONException, Exception {
			
		if (page.has(PAGE_EXPIRE)) {
			
			// Only 1 and 0 change the setting; other numbers leave it as it is. A non-numeric
			// value makes getInt throw.
			int autoRefreshOnBack = page.getInt(PAGE_EXPIRE);
			
			if (autoRefreshOnBack == 1) {
				
				setRefreshPageOnBack(true);
				
			} else if (autoRefreshOnBack == 0) {
				
				setRefreshPageOnBack(false);
				
			}
			
		}
		
	}



	/**
	 * Parses the hidden attribute of the page node.<br/>
	 * This attribute is used to implement the 'ghost' pages.<br/>
	 * 
	 * @param page The page node.
	 * 
	 * @throws JSONException JSONException
	 */
	private void parsePageHiddenAttribute(JSONObject page)
			throws JSONException, Exception {
			
		if (page.has(PAGE_HIDDEN_ATTRIBUTE)) {
			
			// Only 1 and 0 change the ghost state; other numbers leave it as it is.
			int hiddenAttributeValue = page.getInt(PAGE_HIDDEN_ATTRIBUTE);
			
			if (hiddenAttributeValue == 1) {
				
				setIsGhostPage(true);
				
			} else if (hiddenAttributeValue == 0) {
				
				setIsGhostPage(false);
				
			}
			
		}

		
	}
	
	
	/**
	 * Parses the history attribute of the page node.<br/>
	 * This attribute is used to implement some page specific abilities.<br/>
	 * 
	 * @param page The page node.
	 * 
	 *  @throws JSONException JSONException
	 */
	private void parsePageHistoryAttribute(JSONObject page)
			throws JSONException, Exception {
			
		if (page.has(PAGE_HISTORY_ATTRIBUTE)) {
			
			// The meaning is inverted: 0 drops the page from history after display, and 1 keeps
			// it.
			int historyAttributeValue = page.getInt(PAGE_HISTORY_ATTRIBUTE);
			
			if (historyAttributeValue == 0) {
				
				setDiscardAfterDisplay(true);
				
			} else if (historyAttributeValue == 1) {
				
				setDiscardAfterDisplay(false);
				
			}
			
		}
		
	}
	
	
	/**
	 * Parses the parameter names declared by the current page.
	 * 
	 * @param page The current page.
	 * @throws JSONException
	 * @throws Exception
	 */
	private void parsePageParameter(JSONObject page)
			throws JSONException, Exception {
		
		

		if (page.has(PAGEPARAMETERS)) {
		
			// Names are trimmed one by one, and a second "parameters" key replaces the earlier
			// list.
			String[] parametersList = StringUtils.split(
					page.getString(PAGEPARAMETERS), ',');

			if (_parameterList == null) {
				
				_parameterList = new ArrayList<String>();
				
			} else {
				
				// Clear old list.
				_parameterList.clear();
				
			}
			
			
			for (String parameterName : parametersList) {
				
				_parameterList.add(StringUtils.trim(parameterName));
				
			}

		}

		
	}

	
	/**
	 * Parses the page variables of the current page.
	 * 
	 * @param page The current page.
	 * 
	 * @throws JSONException JSONException
	 */
	private void parsePageVariables(JSONObject page) throws JSONException, Exception {
		
		

		if (page.has(PAGEVARIABLES)) {
		
			String[] variablesList = StringUtils.split(
					page.getString(PAGEVARIABLES), ',');

			// The variables pool is rebuilt from scratch each time the key is parsed.
			_variables.clear();

			for (String variableName : variablesList) {

				_variables.add(convertVariable(StringUtils.trim(variableName)));
				
			}

		}

	}
	
	
	/**
	 * Creates the listeners according to what's specified in the page. 
	 * 
	 * @param page The page from which we extract the listeners.
	 * 
	 * @throws JSONException
	 * @throws Exception
	 */
	private void parsePageListener(JSONObject page) throws JSONException, Exception {
		
		if (page.has(VARIABLESLISTENER)) {
			
			// Listeners may be given as an array or as a single object, so we check both options.
			if (page.optJSONArray(VARIABLESLISTENER) != null) {

				if (_variableListeners == null) {
					
					_variableListeners = new ArrayList<VariableListener>();
					
				}
				
				JSONArray listeners = page.getJSONArray(VARIABLESLISTENER);
				
				for (int i = 0; i < listeners.length(); i++) {
					
					VariableListener variableListener = parseListener(listeners.getJSONObject(i));
					
					_variableListeners.add(variableListener);
					
				}
				
			} else {
				
				if (_variableListeners == null) {
					
					_variableListeners = new ArrayList<VariableListener>();
					
				}
				
				JSONObject listener = page.getJSONObject(VARIABLESLISTENER);
				
				VariableListener variableListener = parseListener(listener);
				
				_variableListeners.add(variableListener);
				
			}
			
		}
		
		
	}
	

	private VariableListener parseListener(JSONObject listener) throws JSONException, Exception {
		
		// Missing listener keys default to empty strings.
		String id = "";
		
		if (listener.has(LISTENER_ID)) {
			id = listener.getString(LISTENER_ID);
		}
		
		String watchfor = "";
		
		if (listener.has(LISTENER_WATCHFOR)) {
			watchfor = listener.getString(LISTENER_WATCHFOR);
		}
		
		String onchange = "";
		
		if (listener.has(LISTENER_ONCHANGE)) {
			onchange = listener.getString(LISTENER_ONCHANGE);
		}
		
		// We create the variable listener.
		VariableListener variableListener = new VariableListener(id, getId());
		
		watchfor = extractWatchedVariableName(watchfor);
		
		variableListener.setWatchedVariable(watchfor);
		variableListener.setOnChangeAction(onchange);
		
		return variableListener;
		
	}
	
	
	/**
	 * From a watched variable expression, e.g. ${PAGE:Parameter1}, extract the 
	 * correct variable expression, which in this case is "PAGE:Parameter1".
	 * 
	 * @param watch The watched variable expression.
	 * @return The extracted variable name.
	 */
	private String extractWatchedVariableName(String watch) {
		
		return StringUtils.substringBetween(watch, "${", "}");
		
	}

	
	
	/**
	 * Create all the commands from the page command section.
	 * 
	 * @param page The page to create the commands from.
	 * 
	 * @throws JSONException JSONException
	 */
	private void parsePageCommands(JSONObject page) throws JSONException, Exception {
		
		// Create the page command list if it was not already created.
		if (_pageCommands == null) {
			
			_pageCommands = new ArrayList<ActionDescriptor>();
			
		}
		
		
		if (page.has(PAGECOMMAND)) {
			
			if (page.optJSONArray(PAGECOMMAND) != null) {
				
				JSONArray pageCommands = page.getJSONArray(PAGECOMMAND);
				
				for (int i = 0; i < pageCommands.length(); i++) {
					
					ActionDescriptor pageCommandDescriptor = parseCommand(pageCommands.getJSONObject(i));
					
					
					_pageCommands.add(pageCommandDescriptor);
					
				}
				
			} else {
				
				JSONObject pageCommand = page.getJSONObject(PAGECOMMAND);
				
				ActionDescriptor pageCommandDescriptor = parseCommand(pageCommand);
				
				_pageCommands.add(pageCommandDescriptor);
				
			}
			
		}

		
		
	}
	
	
	
	private void createPageVisualLayout(Activity hostActivity, VirtualMachineExecutionContext vm)

			throws JSONException, Exception {

		final boolean pageContainsMenuComponent = false;
		
		final boolean menuStyleIsGrid = false;
		
		// View container to display the actual page elements.
		LinearLayout componentViewContainer;
		ScrollView pageViewContainer = null;
		LinearLayout pageWidgetContainer = null;
		
		// If we have a menu, we create 2 layers as usual.
		// If not (menu is null), we create only one layer for displaying the components.

		if ((!pageContainsMenuComponent) || ((pageContainsMenuComponent) && (!menuStyleIsGrid))) { // Standard case
			
			// Level 1: Application's page view container, holding the ScrollView.
			pageWidgetContainer = new LinearLayout(_context);
			// Layout has three levels: an outer vertical LinearLayout, a ScrollView, and the
			// component container inside it.
			pageWidgetContainer.setOrientation(LinearLayout.VERTICAL);
			FrameLayout.LayoutParams pageWidgetContainerLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			pageWidgetContainer.setLayoutParams(pageWidgetContainerLayoutParams);
		
			StyleManager.applyPageBackground(pageWidgetContainer);
			// Views are recorded so onOrientationChanged can apply the page background again.
			_viewsToRefreshBackground.add(pageWidgetContainer);
			
			// Level 2: Create the scrollview.
			pageViewContainer = new ScrollView(_context);
			
			LinearLayout.LayoutParams pageViewContainerLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			pageViewContainer.setLayoutParams(pageViewContainerLayoutParams);
			// Fill-viewport stretches short content to the full height, so the page background
			// covers the whole screen.
			pageViewContainer.setFillViewport(true);
			
			StyleManager.applyPageBackground(pageViewContainer);
			_viewsToRefreshBackground.add(pageViewContainer);
			
			pageViewContainer.setHorizontalFadingEdgeEnabled(false);
			pageViewContainer.setVerticalFadingEdgeEnabled(false);
			pageViewContainer.setVerticalScrollBarEnabled(true);
			
			pageWidgetContainer.addView(pageViewContainer);
					
		}
	
		// Create the layer for the components used for the layout.
		componentViewContainer = new LinearLayout(_context);
		componentViewContainer.setOrientation(LinearLayout.VERTICAL);
			
		FrameLayout.LayoutParams componentViewContainerLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
		componentViewContainer.setLayoutParams(componentViewContainerLayoutParams);
		componentViewContainer.setWeightSum(1.0f);
		
		StyleManager.applyPageBackground(componentViewContainer);
		_viewsToRefreshBackground.add(componentViewContainer);
			
		if ((pageContainsMenuComponent) && ((!pageContainsMenuComponent) || (menuStyleIsGrid))) { // Special case (GRID)
			
			if (_lockOrientationOnDevices) {
				
				if (!SessionData.getInstance().isDeviceATablet()) {
					
					_requiredOrientation = ApplicationPage.RequiredOrientation.Portrait;
					
				} else {
					
					_requiredOrientation = _tabletRequiredOrientation;
					
				}
				
			}
			
			_pageView = componentViewContainer;
			
		} else {
			
			if ((pageContainsMenuComponent)	&& (!menuStyleIsGrid)) {

				StyleManager.applyMenuBackground(pageWidgetContainer);
				_viewsToRefreshMenuBackground.add(pageWidgetContainer);
				
				// Let the menu background show through the inner containers.
				pageViewContainer.setBackgroundColor(Color.TRANSPARENT);				
				componentViewContainer.setBackgroundColor(Color.TRANSPARENT);
							
			}
			
			if (_lockOrientationOnDevices) {
				
				if (!SessionData.getInstance().isDeviceATablet()) {
					
					_requiredOrientation = ApplicationPage.RequiredOrientation.Portrait;
					
				} else {
					
					_requiredOrientation = _tabletRequiredOrientation;
					
				}
				
			}
			
			// The component container goes inside the ScrollView, and the outer LinearLayout
			// becomes the page view.
			pageViewContainer.addView(componentViewContainer);
			
			_pageView = pageWidgetContainer;
			
		}
		
		
		
	}
	
	private ActionDescriptor parseCommand(JSONObject pageCommand) throws JSONException {
		
		String cmdAction = "";
		
		if (pageCommand.has(COMMAND_ACTION)) {
			
			// The action text is stored unresolved; placeholders in it are resolved when the
			// action is compiled.
			cmdAction = pageCommand.getString(COMMAND_ACTION);
			
		}
		
		String cmdLabel = "";
		
		if (pageCommand.has(COMMAND_LABEL)) {
			
			cmdLabel = pageCommand.getString(COMMAND_LABEL);
			// The label is resolved once, at parse time, against the global pool only; page
			// variables and parameters are not used.
			cmdLabel = VariableResolver.getInstance().resolveVariables(
					cmdLabel, VariablesPool.getInstance());
			
		}
		
		int priority = 0;
		
		if (pageCommand.has(COMMAND_PRIORITY)) {
			
			// getString turns a JSON number into text, so both 5 and "5" parse. A value such as
			// 5.0 makes parseInt throw.
			priority = Integer.parseInt(pageCommand.getString(COMMAND_PRIORITY));
			
		}
		
		String imageSource = null;
		
		if (pageCommand.has(COMMAND_IMAGE_SOURCE)) {
			
			imageSource = pageCommand.getString(COMMAND_IMAGE_SOURCE);
			
		}
		
		return new ActionDescriptor(cmdAction, cmdLabel, priority, imageSource);
		
		
	}
	
	
	
	@Override
	public View getView() {
		return _pageView;
	}
	

	@Override
	public PageOptionsMenu getOptionsMenu() {
		return _optionsMenu;
	}

	@Override
	public String getTitle() {
		// A dying page reports an empty title.
		String title = "";

		if (!_pageIsDying) {
			title = resolveDynamicPageTitle();
		}
		
		return title;
	}
	
	/**
	 * Resolves any dynamic page variable present on the page's title.
	 * 
	 * @return The string with the resolved values.
	 */
	private String resolveDynamicPageTitle() {
		String pageTitle = super.getTitle();
		
		ContentValuesPool dataPool = new ContentValuesPool();
		// Page parameters are resolved before global variables, under an empty prefix.
		dataPool.addContentValues("", _parameters.getValuesSnapshot());
		
		String resolvedPageTitle = VariableResolver.getInstance().resolveVariables(pageTitle, dataPool);
		resolvedPageTitle = VariableResolver.getInstance().resolveVariables(resolvedPageTitle, VariablesPool.getInstance());
		
		return resolvedPageTitle;
		
	}
	
	@Override
	public void addParameters(ArrayList<NamedVariable> parameters) throws Exception {

		if (!_pageIsDying) {
			
			// The values are only stored here; they are bound later, when createView calls
			// processPageParameters.
			_parametersFromCallerForProcessing = parameters;
			
		}
		
	}
	
	@Override
	public ContentValues getPageParameters() {

		ContentValues pageParameters;
		
		if (_pageIsDying) {
			
			pageParameters = new ContentValues();
			
		} else {
			
			pageParameters = _parameters.getValuesSnapshot(); 			
			
		}
		
		return pageParameters;
		
	}

	@Override
	public ContentValues getPageVariables() {

		ContentValues pageVariables;
		
		if (_pageIsDying) {
			
			pageVariables = new ContentValues();
			
		} else {
			
			pageVariables = _variables.getValuesSnapshot(); 			
			
		}
		
		return pageVariables;
		
	}
	
	
	/**
	 * Performs the assignment of the page parameters.
	 * 
	 * @throws Exception If there are any problems with the parameters listing.
	 */
	protected void processPageParameters() throws Exception {
	
		if (!_pageIsDying) {
			
			processParameters(_parametersFromCallerForProcessing);
			
		}
		
	}
	
	/**
	 * Processes the page's parameters.
	 * 
	 * @param parameters
	 * @throws Exception
	 */
	private void processParameters(ArrayList<NamedVariable> parameters)
			throws Exception {
		
		

		// A null or empty list on either side returns early and leaves any earlier parameter
		// values in place.
		if ((_parameterList == null) || (parameters == null)
				|| (_parameterList.size() == 0) || (parameters.size() == 0)) {
			
			return;
			
		}

		_parameters.clear();

		// The pool is cleared before this check, so a count mismatch leaves the page with no
		// parameters and then throws. The count includes every declared name, with or without a
		// prefix.
		if (_parameterList.size() != parameters.size()) {

			throw new Exception(String.format(
					"Page %s expected %d parameters but received %d", getId(),
					_parameterList.size(), parameters.size()));

		}
		
		int numberOfValidParameters = Math.min(_parameterList.size(), parameters.size());
		
		int currentParamIndex = 0;
		
		// Declared names bind to caller values by position. A "$" name takes a private copy of the
		// value; a "*" name shares the caller's variable under the new name. A name with neither
		// prefix takes no value, so the next prefixed name takes that position. Example: "$a, x,
		// *b" with two values binds a to the first and b to the second.
		for (String parameterName : _parameterList) {

			if (isParameter(parameterName)) {

				NamedVariable variableInstance = parameters
						.get(currentParamIndex);

				// The copy is renamed, moved into this page's pool and stripped of the caller's
				// listeners, so changes to it do not reach the caller's variable.
				NamedVariable variableInstanceCopy = variableInstance
						.createCopy();

				variableInstanceCopy.setName(convertParameter(StringUtils
						.trim(parameterName)));
				variableInstanceCopy.setOwnerPool(_parameters);
				variableInstanceCopy.removeListeners();

				_parameters.add(variableInstanceCopy);

				if (variableInstanceCopy.getOwnerPool() != null) {

					variableInstanceCopy.getOwnerPool().addPoolListener(this);

				}

				currentParamIndex++;
				
				// Prevents an overflow.
				if (currentParamIndex == numberOfValidParameters) {
					
					break;
					
				}
				
			}
			
			
			if (isReferenceParameter(parameterName)) {
				
				// No need to make a copy nor to keep a listener.
				NamedVariable variableInstance = parameters.get(currentParamIndex);
				// The caller's variable object itself is added under the alias, so writes through
				// the alias reach the caller.
				_parameters.addWithAliasName(variableInstance,
						convertReferenceParameter(StringUtils.trim(parameterName)));
				
				currentParamIndex++;
				
				// Prevents an overflow.
				if (currentParamIndex == numberOfValidParameters) {
					
					break;
					
				}
				
			}
			
		}

	}

	
	/**
	 * Determines whether a parameter reference is attached to a simple parameter.
	 * 
	 * @param parameter The parameter description from the Iris description.
	 * @return True if it's a simple parameter, false otherwise.
	 */
	private boolean isParameter(String parameter) {
		
		// A leading "$" marks a value parameter; see processParameters for how it binds.
		return (parameter.startsWith("$"));
	
	}
	
	
	/**
	 * Converts a page variable from Iris to the variable name to be used internally.
	 * For variables, the conversion is the same as for parameters.
	 * 
	 * @param variable The original variable name.
	 * @return The converted variable name for internal use.
	 */
	private String convertVariable(String variable) {
		return convertParameter(variable);
	}

	
	/**
	 * Converts a parameter from Iris to the parameter name to be used internally.
	 * 
	 * @param parameter The parameter as represented within Iris.
	 * @return The parameter for internal use.
	 */
	private String convertParameter(String parameter) {
		
		String convertedParameter;
		
		if (isParameter(parameter)) {
			
			// We remove the dollar symbol.
			convertedParameter = parameter.substring(1);
			
		} else {
			
			convertedParameter = parameter;
			
		}
		
		return convertedParameter;
		
	}
	
	
	
	/**
	 * Determines whether a parameter reference is attached to a reference parameter.
	 * 
	 * @param parameter The parameter description from the Iris description.
	 * @return True if it's a reference parameter, false otherwise.
	 */
	private boolean isReferenceParameter(String parameter) {
		
		// A leading "*" marks a reference parameter, which shares the caller's variable.
		return (parameter.startsWith("*"));
	
	}

	/**
	 * Converts a reference parameter from Iris to the parameter name to be used internally.
	 * 
	 * @param parameter The parameter as represented within Iris.
	 * @return The parameter for internal use.
	 */
	private String convertReferenceParameter(String parameter) {
		
		String convertedParameter;
		
		if (isReferenceParameter(parameter)) {
			
			// We remove the star symbol.
			convertedParameter = parameter.substring(1);
			
		} else {
			
			convertedParameter = parameter;
			
		}
		
		return convertedParameter;
		
	}

	
	
	/**
	 * Performs a lazy evaluation of the arguments of the specified action based on the knowledge
	 * of the page. This evaluation is independent of the interpreted description of the action. It
	 * is done based on the actial values of the action.<br/>
	 * This method should be call before the virtual machine execution thread invokes the action.
	 * 
	 * The basic idea of the lazy evaluation is to avoid the creation and parsing of variables/literals
	 * each time the action is refreshed. This also avoid the continuous building of the object model
	 * representing the action.
	 * 
	 * We currently support the lazy evaluation of the action's arguments. 
	 * 
	 * @param action The action to evaluate.
	 */
	@Override
	public void performLazyEvaluation(CompiledAction action) {
		
		if (!_pageIsDying) {
			
			ContentValuesPool parametersDataPool = new ContentValuesPool();
			parametersDataPool.addContentValues("", _parameters.getValuesSnapshot());
			
			ContentValuesPool variablesDataPool = new ContentValuesPool();
			variablesDataPool.addContentValues("", _variables.getValuesSnapshot());
			
			// One collection gathers matches for all parameters of the action and is not cleared
			// between them.
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			
			for (int parameterIndex = 0; parameterIndex < action.getNumberOfParameters(); parameterIndex++) {
				
				RunTimeMethodParameter parameter = action.getParameter(parameterIndex);
				
				// Only plain literal parameters are evaluated; nested actions, arrays and
				// references are left for the interpreter.
				if (!(parameter instanceof CompiledAction)
						&& !(parameter instanceof RunTimeMethodArrayParameter)
						&& !(parameter instanceof RunTimeMethodReferenceParameter)
						&& parameter.shouldBeLazyEvaluated()) {
					
					final String parameterValue = (String) parameter.getValue(VirtualMachine.getVMExecutionContext());
					
					// Lookups run in this order: page variables, then page parameters, then global
					// variables.
					VariableResolver.getInstance().findReplaceableItems(parameterValue, variablesDataPool,
								actionReplaceableItems.getStorageForVariables());
						
						
					VariableResolver.getInstance().findReplaceableItems(parameterValue, parametersDataPool,
								actionReplaceableItems.getStorageForParameters());
						
					VariableResolver.getInstance().findReplaceableItems(parameterValue, VariablesPool.getInstance(),
								actionReplaceableItems.getStorageForOthers());
					
					String resolvedParameterValue = ActionInterpreter.replaceValuesFromMap(parameterValue,
							actionReplaceableItems, parameter.shouldBeSQLEscaped(), false, null);
					
					// The comparison ignores case, so a result that differs only by case keeps the
					// original node.
					if (!parameterValue.equalsIgnoreCase(resolvedParameterValue)) {
						
						// The value changed. We replace the node with a literal node now.
						action.replaceParameter(parameterIndex, new RunTimeMethodParameter(resolvedParameterValue));
						
					}
					
				}
				
			}
			
			
		}
		
	}
	
	@Override
	public CompiledAction resolveAction(String originalAction) {
		
		CompiledAction compiledAction;
		
		if (_pageIsDying) {
			
			// A dying page returns null, and callers must handle that.
			compiledAction = null;
			
		} else {
			
			ContentValuesPool parametersDataPool = new ContentValuesPool();
			parametersDataPool.addContentValues("", _parameters.getValuesSnapshot());
			
			ContentValuesPool variablesDataPool = new ContentValuesPool();
			variablesDataPool.addContentValues("", _variables.getValuesSnapshot());
			
				
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
				
			// Here the order is global variables, then parameters, then page variables, which is
			// the reverse of performLazyEvaluation.
			VariableResolver.getInstance().findReplaceableItems(originalAction, VariablesPool.getInstance(),
						actionReplaceableItems.getStorageForOthers());
				
				
				
			VariableResolver.getInstance().findReplaceableItems(originalAction, parametersDataPool,
						actionReplaceableItems.getStorageForParameters());
				
			VariableResolver.getInstance().findReplaceableItems(originalAction, variablesDataPool,
						actionReplaceableItems.getStorageForVariables());
				
				
			ActionInterpreter interpreter = new ActionInterpreter();
				
			compiledAction = interpreter.parse(originalAction, actionReplaceableItems);
			// the action runs in this page's scope, where its lazily evaluated parameters resolve
			if (compiledAction != null) {
				compiledAction.getShadowParameters().ExecutionScope = getId();
			}
				
				
			// The temporary pools are cleared once the action has been parsed.
			actionReplaceableItems.clear();
			parametersDataPool.clear();
			variablesDataPool.clear();
			
		}
		
		return compiledAction;
			
	}		

	
	
	@Override
	public NamedVariable getNamedVariableReference(String variableName, NamedVariablePool.NamedVariableType type) {

		NamedVariable variable = null;
	
		if (!_pageIsDying) {
			
			/*
			 * We only add listeners on named variables pools we add a variable from.
			 */

			// First, we search the variable in the page's variables pool.
			if (_variables != null) {

				// The page variables pool is searched first, so a page variable hides a parameter
				// with the same name.
				if (_variables.hasVariable(variableName)) {

					variable = _variables.prepareVariable(variableName, type);

					if (variable.getOwnerPool() != null) {

						variable.getOwnerPool().addPoolListener(this);

					}

				}

			} 
			
			// Second, we search the variable in the page's parameters pool.
			if (variable == null) {

				if (_parameters != null) {

					if (_parameters.hasVariable(variableName)) {

						variable = _parameters.prepareVariable(variableName, type);

						if (variable.getOwnerPool() != null) {

							variable.getOwnerPool().addPoolListener(this);

						}

					}

				} 
			
				// Third, if we haven't found yet any variable and we have a variable starting with 
				// "DATA:" (i.e., it refers to the DATA scope) we add the variable to the
				// page's parameter pool.
				
				if (variable == null) {
					
					// An unknown "DATA:" name is created in the parameters pool instead of
					// returning null. Any other unknown name returns null.
					if (StringUtils.startsWith(variableName, "DATA:")) {
						
						_parameters.add(variableName);
						variable = _parameters.prepareVariable(variableName, type);
						
						if (variable.getOwnerPool() != null) {

							variable.getOwnerPool().addPoolListener(this);

						}
						
					}
					
				}
			
			}
			
		}
		
		return variable;

	}

	
	@Override
	public void notifyVariableTypeChanged(NamedVariable variable) {
		
		if (!_pageIsDying) {
		
			// Only variables whose scope equals this page id, ignoring case, are handled. The
			// entry with the same name is replaced, and the variables pool wins over parameters.
			if (StringUtils.equalsIgnoreCase(getId(), variable.getScope())) {
				
				
				String variableName = variable.getName();
				
				if ((_variables != null) && _variables.hasVariable(variableName)) {
	
					_variables.remove(variable.getName());
					_variables.add(variable);
						
				} else if ((_parameters != null) && _parameters.hasVariable(variableName)) {
	
					_parameters.remove(variable.getName());
					_parameters.add(variable);
					
				} 
				
			}
			
		}
		
	}
	
	
	/**
	 * Releases the views, variables and parameters held by the page to reduce its
	 * memory footprint. The page is marked as dying afterwards.
	 */
	@Override
	public void cleanUpIfPossible() {
		
		// This is set first so every dying check stops work while the fields below are released.
		_pageIsDying = true;
		
		if (_pageView instanceof ScrollView) {
			
			((ScrollView) _pageView).removeAllViews();
			
		}
		
		_pageView = null;
		
		if (_optionsMenu != null) {
			
			_optionsMenu = null;
			
		}
		
		// After cleanup this getter returns null.
		_pageRefreshSynchronizer = null;
		
		_context = null;
		
		if (_parameterList != null) {
			
			_parameterList.clear();
			_parameterList = null;
			
		}

		if (_variables != null) {
			
			_variables.clear();
			_variables = null;
			
		}
		
		if (_variableListeners != null) {
			
			_variableListeners.clear();
			_variableListeners = null;
			
		}
		
		if (_parameters != null) {
			
			_parameters.clear();
			_parameters = null;			
			
		}
		
		_vm = null;
		
		// The lists are emptied and then dropped, so onOrientationChanged must not run after
		// cleanup.
		_viewsToRefreshBackground.clear();
		_viewsToRefreshMenuBackground.clear();
		
		_viewsToRefreshBackground = null;
		_viewsToRefreshMenuBackground = null;
		
	}

	
	/**
	 * Retyurns the object used for synchronization between the page and the virtual machine for a full page refresh operation.
	 * 
	 * @return The page refresh synchronizer.
	 */
	public PageRefreshSynchronizer getPageRefreshSynchronizer() {
		
		return _pageRefreshSynchronizer;
		
	}

	
	@Override
	public ApplicationPage.RequiredOrientation getRequiredOrientation() {

		return _requiredOrientation;

	}


	/**
	 * This method is invoked when the screen orientation changes. We refresh
	 * those elements that define their look based on the page's orientation.
	 * 
	 * Currently this method refreshes the menu buttons' background and the page's
	 * background.
	 */
	@Override
	public void onOrientationChanged() {
		
		// Refresh page background.
		for (View v : _viewsToRefreshBackground) {
			
			// Both backgrounds depend on orientation, so they are applied again on every change.
			StyleManager.applyPageBackground(v);
			
		}
	
		// Refresh page menu background.
		for (View v : _viewsToRefreshMenuBackground) {
			
			StyleManager.applyMenuBackground(v);
			
		}
		
		// The menu page is redrawn explicitly.
		if (getId().equals("CGO.Menupage") && (_pageView != null)) {

			_pageView.postInvalidate();
			
		}		
				
	}

	
	@Override
	public void refresh() {
		
	}


	@Override
	public RefreshableItem getPageObjectById(String componentId) {
		
		return null;
		
	}


	@Override
	public void onLoadFinished() {
		
	}


	@Override
	public void onReturnToPage() {
		
	}

	
}
