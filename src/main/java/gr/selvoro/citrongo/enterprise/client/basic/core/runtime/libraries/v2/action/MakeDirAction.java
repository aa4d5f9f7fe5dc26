/*
 * Creates a directory, including missing parents, from a path given in the action input, turning
 * backslashes into slashes and resolving it through FileSystemOperations. The result is a success
 * response only when the path resolves, nothing exists there yet and mkdirs succeeds. Every
 * outcome is logged with both the original and the resolved path.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.util.Properties;

import timber.log.Timber;

public class MakeDirAction extends Action
{
	/*
	 * instantiate mkdir action
	 */
	public MakeDirAction(String actionName)
	{
		super(actionName);
	}
	
	/*
	 * executes mkdir action
	 */
	@Override
	protected Response execute(Properties input, String pageScope, Properties optionalArgs) throws Exception
	{
		String path = input.getProperty("path");
		// A missing path stays null and is passed on unchanged; otherwise backslashes become
		// slashes, so a\b\c turns into a/b/c.
		if (path != null)
			path = path.replace("\\", "/");
		return makeDir(path);
	}
	
	
	/**
	 * FileApi.makeDir
	 * 
	 * @param path
	 *            	directory path
	 * @return response describing whether the directory was created
	 */
	private Response makeDir(String path)
	{
		// fix the tricky directory structure...
		String pathToCheck = FileSystemOperations.fixFilePath(path);
		// Falls back to the root-based resolution only when the first resolution gives null; if
		// both give null the request fails as an invalid path.
		if (pathToCheck == null)
			pathToCheck = FileSystemOperations.fixRootFilePath(path);
		
		Response response;
		if (pathToCheck == null)
		{
			Timber.d("--FileApi makeDir path: " + path + "   absolute path: " + pathToCheck +
					"   success: false   error: Directory creation failed. Path is invalid.");
			response = composeResponse(false, "Directory creation failed. Path is invalid.");
		}
		else
		{
			File dirToCheck = new File(pathToCheck);
			// exists() is true for files as well as directories, so a file already at that path
			// also fails the request.
			if (dirToCheck.exists())
			{
				Timber.d("--FileApi makeDir path: " + path + "   absolute path: " + pathToCheck +
						"   success: false   error: Directory creation failed. Directory or file already exists.");
				response = composeResponse(null, null, false, "Directory creation failed. Directory or file already exists.");
			}
			else
			{
				boolean result = dirToCheck.mkdirs();
				String errormsg = null;
				if(!result)
					errormsg = "Directory creation failed. An error occured. Please make sure path is in correct format and does not exist.";
				
				Timber.d("--FileApi makeDir path: " + path + "   absolute path: " + pathToCheck +
						"   success: " + result + "   error: " + errormsg);
				response = composeResponse(result, errormsg);
			}
		}
		
		return response;
	}

}
