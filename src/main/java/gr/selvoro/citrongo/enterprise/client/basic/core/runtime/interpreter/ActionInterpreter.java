/*
 * Compiles an action statement such as cgo:setPageVar(${x},5);cgo:postData('u',${x}) into a
 * CompiledAction and fills in known values. parse first rewrites the text: it quotes bare URLs,
 * turns ${ENV:calendarDate(....)} into an underscore form and re-quotes the arguments of a lone
 * cgo:openWebPageSecure call. A recursive-descent parser driven by the inner Lexer then builds the
 * action, its parameters (plain text, references, arrays and nested calls) and a chain of trailing
 * actions separated by ';'. Parameters assigned by an earlier cgo:setPageVar are then marked for
 * lazy evaluation, and replaceActionValues substitutes ${...}, @{...} and %... placeholders from a
 * ReplaceableItemsCollection, with SQL escaping or URL encoding chosen per method. The static
 * helpers serve callers that only need substitution or text checks.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.view.View;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.DataPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodArrayParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodReferenceParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.time.SystemDateTime;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import timber.log.Timber;

/**
 * Parsing state (current token, lexer, action being built, array flags) lives in fields that parse
 * resets, so one instance handles one parse at a time; nested action text found in a quoted
 * parameter is parsed by its own instance.
 */
@SuppressLint("DefaultLocale")
public class ActionInterpreter {
	/**
	 * Code of the current token: a character's own code for punctuation or a Token constant from
	 * 1000 up; nextToken refreshes it and every parsing method reads it before consuming.
	 */
	private int _token;
	private Lexer _lexer;
	/**
	 * The action currently being filled. action, nestedAction and parameter swap in a new
	 * CompiledAction for trailing or nested calls and restore the previous one afterwards, so
	 * parameters always land on the innermost open call.
	 */
	CompiledAction _compiledAction;
	/**
	 * Array collected between '[' and ']'; it is added to the current action only when ']' is
	 * reached.
	 */
	private RunTimeMethodArrayParameter _arrayParameters;
	/**
	 * True between '[' and ']', which makes a "key:value" pair become an array element instead of
	 * two parameters.
	 */
	private boolean _parsingArrayParameters;
	/**
	 * True while the value after "key:" is parsed; parameter then stores that value in
	 * _arrayParameterVariable instead of adding a parameter.
	 */
	private boolean _expectingArrayVariableValue;
	private String _arrayParameterVariable;

	/**
	 * A value must contain one of these prefixes for replaceValuesFromMap to attempt substitution;
	 * text that starts with "${" and ends with "}" may also become a reference parameter.
	 */
	private static String _variablesPrefix = "${";
	private static String _xmlAttributesPrefix = "@{";
	private static String _formElementItemPrefix = "%";
	private static String _commonItemSuffix = "}";

	/**
	 * Returns an empty CompiledAction for null input. A syntax error is only logged: whatever was
	 * built before the failing token is still post-processed and returned, so callers get a
	 * partial action rather than an exception.
	 */
	public CompiledAction parse(String actionStatement, ReplaceableItemsCollection expressionReplaceableItems) {
		CompiledAction returningObject = null;

		if(actionStatement == null) {
			returningObject = new CompiledAction();
		}
		else {
			// URLs are quoted before the openWebPageSecure rewrite, which then strips and re-adds
			// the quotes around every argument.
			actionStatement = preprocessAction(actionStatement);             
			actionStatement = preprocessENVCalendarDate(actionStatement);
			actionStatement = preprocessOpenSecureWebPage(actionStatement);

			if(_lexer != null) {
				_lexer = null;
			}

			// Reset so array flags left set by an earlier parse on this instance do not change how
			// this statement is read.
			_parsingArrayParameters = false;
			_expectingArrayVariableValue = false;

			_lexer = new Lexer(actionStatement);
			_compiledAction = new CompiledAction();

			try {
				// Load the first token; every parsing method expects _token to hold the token it
				// is about to consume.
				nextToken();
				action(expressionReplaceableItems);
			}
			catch(IOException ex) {
				Timber.d("ActionInterpreter:" + ex.getMessage());
			}
			catch(Exception ex) {
				Timber.d("ActionInterpreter:" + ex.getMessage());
			}

			// Lazy marking must come before replacement: replaceActionValues passes each
			// parameter's lazy items as keys to skip, so a variable assigned by an earlier
			// cgo:setPageVar in the chain stays as ${...} text in later actions.
			detectParamsThatRequiresLazyReplacement(_compiledAction);

			returningObject = replaceActionValues(_compiledAction, expressionReplaceableItems);
		}

		return returningObject;
	}


	// The position of the earliest "http://" or "https://" at or after fromIndex, or -1.
	private static int indexOfUrl(StringBuilder sb, int fromIndex) {
		int urlPosition = sb.indexOf("http://", fromIndex);
		int secureUrlPosition = sb.indexOf("https://", fromIndex);
		return (urlPosition == -1 || (secureUrlPosition != -1 && secureUrlPosition < urlPosition)) ? secureUrlPosition : urlPosition;
	}

	private String preprocessAction(String actionStatement) {

		StringBuilder sb = new StringBuilder(actionStatement);

		int nextPosition = 0;
		
		int urlPosition = indexOfUrl(sb, nextPosition);

        boolean found = (urlPosition != -1)? true: false;
        int nextInsertPosition = 0;

        while(found) {

            if(urlPosition > 0 && urlPosition > nextInsertPosition) {

                if(sb.charAt(urlPosition - 1) != '\'') {
                	
                	String searchString = ",";

                    int nextSearchStringPosition = sb.indexOf(searchString, urlPosition);
                    int nextSpacePosition = sb.indexOf(" ", urlPosition);
                    int nextRightParenthesisPosition = sb.indexOf(")", urlPosition);

                    // Each missing terminator is mapped to Integer.MAX_VALUE so the comparisons
                    // below pick the nearest terminator that exists.
                    int endingQuotePosition = Integer.MAX_VALUE;

                   if(nextSearchStringPosition == -1 ) {
                   	nextSearchStringPosition = Integer.MAX_VALUE;
                  }

                 if(nextSpacePosition == -1) {
                 	nextSpacePosition = Integer.MAX_VALUE;
                 }

                if(nextRightParenthesisPosition == -1) {
                	nextRightParenthesisPosition = Integer.MAX_VALUE;
                }
                
                	if(nextSearchStringPosition < nextRightParenthesisPosition) {
                		endingQuotePosition = nextSearchStringPosition;
                	}
                	else {
                		endingQuotePosition = nextRightParenthesisPosition;
                	}
                	
                	if(endingQuotePosition >= nextSpacePosition) {
                		endingQuotePosition = nextSpacePosition;
                	}

                if(endingQuotePosition >= Integer.MAX_VALUE) {
                	
                	// No terminator found for the URL; the statement is returned untouched.
                	
                	return actionStatement;
                }

                // The closing quote is inserted first; inserting at urlPosition first would shift
                // endingQuotePosition by one.
                sb.insert(endingQuotePosition, '\'');
                sb.insert(urlPosition, '\'');

                // The next search starts at endingQuotePosition, past the start of the URL just
                // wrapped, so that URL is not found again.
                nextInsertPosition = endingQuotePosition;
                }
                else {
                	// Already quoted: skip past this match.
                	nextInsertPosition = urlPosition + 1;
                }
            }
            else {
                // A URL at position 0 or before the resume point is skipped without quoting.
                nextInsertPosition = urlPosition + 1;
            }

            urlPosition = indexOfUrl(sb, nextInsertPosition);

            found = (urlPosition != -1)? true: false;
        }

		return sb.toString();
	}
	
	/**
	 * Replaces the '(' after ${ENV:calendarDate and the character five places later with '_', so
	 * ${ENV:calendarDate(0930)} becomes ${ENV:calendarDate_0930_}. This keeps the brackets out of
	 * the token stream, where they would be read as call brackets, and gives replaceValuesFromMap
	 * a fixed layout to read the four characters from. The argument must be exactly four
	 * characters; any other length puts the second '_' elsewhere.
	 */
	public static String preprocessENVCalendarDate(String actionStatement) {
	
		String keyword = "${ENV:calendarDate(";
		
		if(!StringUtils.contains(actionStatement, keyword)) {
			return actionStatement;
		}

		StringBuilder sb = new StringBuilder(actionStatement);

		int nextPosition = 0;
		
		int envCalendarDatePosition = sb.indexOf("${ENV:calendarDate(",  nextPosition);

        boolean found = (envCalendarDatePosition != -1)? true: false;

        while(found) {
            sb.setCharAt("${ENV:calendarDate".length() + envCalendarDatePosition, '_');
            sb.setCharAt("${ENV:calendarDate".length() +  envCalendarDatePosition + 5, '_');

            // Resume past the rewritten argument so each occurrence is rewritten once.
            nextPosition = "${ENV:calendarDate".length() +  envCalendarDatePosition + 5;

            envCalendarDatePosition = sb.indexOf("${ENV:calendarDate(",  nextPosition);

            found = (envCalendarDatePosition != -1)? true: false;
        }

        return sb.toString();
}



	/**
	 * Applies only when the statement starts with cgo:openWebPageSecure in any case, contains no
	 * further cgo: and has at most 20 single quotes. The call text and one trailing ')' are
	 * stripped, the rest split on every comma, all single quotes removed from each piece and each
	 * piece re-quoted. Example: cgo:openWebPageSecure('u',it's) becomes
	 * cgo:openWebPageSecure('u','its'). A comma inside a quoted argument also splits it.
	 */
	private String preprocessOpenSecureWebPage(String actionStatement) {
		if(     StringUtils.startsWithIgnoreCase(actionStatement,"cgo:openWebPageSecure") &&
				StringUtils.indexOf(actionStatement, "cgo:", 1) == -1 &&
				StringUtils.countMatches(actionStatement, "'") <= 20 ) {

            String strippedStatement = actionStatement.replaceFirst("(?i)^cgo:openWebPageSecure\\(", "");
			strippedStatement = strippedStatement.replaceAll("[)]$", "");
			String[] params = StringUtils.splitPreserveAllTokens(strippedStatement, ',');
			StringBuilder trimmedParams = new StringBuilder();
			for (String current : params) {
                trimmedParams.append("'");
				current = current.replace("'","");
				trimmedParams.append(current);
                trimmedParams.append("'");
                trimmedParams.append(",");
			}
            // Drop the comma appended after the last argument.
            trimmedParams.deleteCharAt(trimmedParams.length()-1);
            trimmedParams.insert(0, "cgo:openWebPageSecure(");
            trimmedParams.append(")");

            Timber.d("preprocessOpenSecureWebPage before =>" + actionStatement);
            Timber.d("preprocessOpenSecureWebPage after  =>" + trimmedParams.toString());

			actionStatement = trimmedParams.toString();
		}
		return actionStatement;
	}

	/**
	 * Walks the action, its nested actions and its trailing chain, substituting placeholders in
	 * parameters. Nested actions are processed recursively, array element values are substituted,
	 * reference parameters are left as they are, and a plain value naming a stored object becomes
	 * a RunTimeMethodReferenceParameter so the method gets the name rather than the value.
	 */
	private CompiledAction replaceActionValues(CompiledAction compiledAction, ReplaceableItemsCollection expressionReplaceableItems) {
		if(compiledAction.hasParameters()) {
			// Escaping and encoding are decided once per method; shouldIgnoreEscape and
			// shouldIgnoreEncode may then turn them off for particular parameter positions below.
			boolean parameterRequiresSQLEscape = checkIfParametersRequireSQLEscaping(compiledAction.getFunctionNameSpace(), compiledAction.getFunctionName());
			boolean replacedValuesRequiresUrlEscape = checkIfReplacedValuesRequireURLEscaping(compiledAction.getFunctionNameSpace(), compiledAction.getFunctionName());
			for(int i = 0;i < compiledAction.getNumberOfParameters();i++) {
				RunTimeMethodParameter parameter = compiledAction.getParameter(i);

				parameter.requiresSQLEscaping(parameterRequiresSQLEscape);

				if(parameter instanceof CompiledAction) {
					CompiledAction nestedAction = (CompiledAction) parameter;
					CompiledAction restoredAction = replaceActionValues(nestedAction, expressionReplaceableItems);
					compiledAction.replaceParameter(i, restoredAction);
				}
				else if(parameter instanceof RunTimeMethodArrayParameter) {
					RunTimeMethodArrayParameter arrayParameter = (RunTimeMethodArrayParameter) parameter;

					ContentValues arrayElements = arrayParameter.getElements();
					// Array elements use the method-wide flags only; no per-position exceptions or
					// lazy items apply to them, and each value is cast to String.
					for(Map.Entry<String, Object> element : arrayElements.valueSet()) {
						arrayElements.put(element.getKey(), replaceValuesFromMap((String) element.getValue(), expressionReplaceableItems, parameterRequiresSQLEscape, replacedValuesRequiresUrlEscape, null));
					}
				}
				else if(parameter instanceof RunTimeMethodReferenceParameter) {
					continue;
				}
				else if(parameter instanceof RunTimeMethodParameter) {               
					String parameterValue = (String) parameter.getValue(VirtualMachine.getVMExecutionContext());

					if(valueIsNamedObject(compiledAction.getFunctionNameSpace(), compiledAction.getFunctionName(), parameterValue, expressionReplaceableItems)) {
						// Example: ${ENV:x} becomes the reference name ENV:x.
						String namedObjectName = parameterValue.replace(_variablesPrefix, "").replace(_commonItemSuffix, "");
						RunTimeMethodReferenceParameter referenceParameter = new RunTimeMethodReferenceParameter(namedObjectName);
						compiledAction.replaceParameter(i, referenceParameter);
					}
					else {
						boolean escapeParameter = parameterRequiresSQLEscape;
						boolean encodeParameter = replacedValuesRequiresUrlEscape;

						if(shouldIgnoreEscape(compiledAction, i)) {
							escapeParameter = false;
						}                        

						if(shouldIgnoreEncode(compiledAction, i, parameterValue)) {
							encodeParameter = false;
						}

						String restoredParameter = replaceValuesFromMap(parameterValue, expressionReplaceableItems, escapeParameter, encodeParameter, parameter.getLazyEvaluationItems());

						// The parameter is replaced only when substitution changed it, compared
						// ignoring case; the new one keeps the lazy and SQL-escape settings of the
						// old.
						if(!parameterValue.equalsIgnoreCase(restoredParameter)) {
							RunTimeMethodParameter replacementParameter = new RunTimeMethodParameter(restoredParameter, parameter.shouldBeLazyEvaluated(), parameter.shouldBeSQLEscaped());
							compiledAction.replaceParameter(i, replacementParameter);
						}                        
					}
				}
			}
		}

		// The trailing action is updated in place, so the returned object is not reassigned; its
		// own trailing chain is handled by the recursive call.
		if(compiledAction.hasTrailingActions()) {
			replaceActionValues(compiledAction.getTrailingAction(), expressionReplaceableItems);
		}

		return compiledAction;
	}

	/**
	 * Parameter positions whose values are not SQL-escaped even for escaping methods: 0 and 1 of
	 * cgo:insert, 0 to 2 of cgo:update and cgo:delete. && binds tighter than ||, so each index
	 * test belongs to its own method group. Example: cgo:delete position 2 returns true;
	 * cgo:insert position 2 returns false.
	 */
	private boolean shouldIgnoreEscape(CompiledAction compiledAction, int parameterIndex) {
		String methodNamespace = compiledAction.getFunctionNameSpace();
		String methodName = compiledAction.getFunctionName();

		if(StringUtils.equalsIgnoreCase(methodNamespace, "cgo")) {
			if((StringUtils.equalsIgnoreCase(methodName, "insert") && (parameterIndex == 0 || parameterIndex == 1)) ||
					(StringUtils.equalsIgnoreCase(methodName, "update") || StringUtils.equalsIgnoreCase(methodName, "delete")) && (parameterIndex == 0 || parameterIndex == 1 || parameterIndex == 2)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true only for parameter 1 of cgo:postData when its value is %FORMDATA in any case,
	 * the text the parser builds for %FORMDATA; every other case keeps the URL encoding chosen for
	 * the method.
	 */
	private boolean shouldIgnoreEncode(CompiledAction compiledAction, int parameterIndex, String parameterValue) {
		String methodNamespace = compiledAction.getFunctionNameSpace();
		String methodName = compiledAction.getFunctionName();

		if(StringUtils.equalsIgnoreCase(methodNamespace, "cgo")) {
			if(StringUtils.equalsIgnoreCase(methodName, "postData") && (parameterIndex == 0 || parameterIndex == 2 || parameterIndex == 3 || parameterIndex == 4)) {
				return false;
			}

			if(StringUtils.equalsIgnoreCase(methodName, "postData") && parameterIndex == 1) {
				if(StringUtils.equalsIgnoreCase(parameterValue, "%FORMDATA")) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Decides whether a ${...} value is passed by name. Empty values and values not wrapped in ${
	 * and } never are. With no collection any wrapped value counts, which is how
	 * detectParamsThatRequiresLazyReplacement tests a setPageVar target. With a collection,
	 * calendar-date and dateNow values are excluded; otherwise the value is by name if the method
	 * takes items by name and the key is in the parameter or variable storage, or if no storage
	 * holds the key. Example: ${p} stored as a variable is a reference for cgo:openPage but is
	 * substituted for cgo:postData.
	 */
	private boolean valueIsNamedObject(String methodNamespace, String methodName, String parameterValue, ReplaceableItemsCollection expressionReplaceableItems) {
		boolean response = true;

		if(parameterValue == null || parameterValue.length() == 0) {
			response = false;
		}
		else {
			if(!StringUtils.startsWith(parameterValue, _variablesPrefix) || !StringUtils.endsWith(parameterValue, _commonItemSuffix)) {
				response = false;
			}
			else {
				if(expressionReplaceableItems != null) {
					if(StringUtils.contains(parameterValue, "ENV:calendarDate_") || StringUtils.contains(parameterValue, "ENV:dateNow")) {
						return false;
					}

					boolean existsInSpecificCollections = methodShouldReceiveItemByName(methodNamespace, methodName) &&
							(expressionReplaceableItems.getStorageForParameters().containsKey(parameterValue) ||
									expressionReplaceableItems.getStorageForVariables().containsKey(parameterValue));

					boolean existsInAnyOtherCollection =
							expressionReplaceableItems.getStorageForOthers().containsKey(parameterValue) ||
							expressionReplaceableItems.getStorageForParameters().containsKey(parameterValue) ||
									expressionReplaceableItems.getStorageForVariables().containsKey(parameterValue);

					response = existsInSpecificCollections || !existsInAnyOtherCollection;
				}
			}
		}

		return response;
	}

	/**
	 * Methods that receive a stored parameter or variable by name rather than its value, matched
	 * ignoring case.
	 */
	private boolean methodShouldReceiveItemByName(String methodNamespace, String methodName) {
		return StringUtils.equalsIgnoreCase(methodNamespace, "cgo") &&
				(StringUtils.equalsIgnoreCase(methodName, "openPage") ||
						StringUtils.equalsIgnoreCase(methodName, "setPageVar") ||
						StringUtils.equalsIgnoreCase(methodName, "getValuesFormatted"));
	}

	/**
	 * Insert, update and delete always escape substituted values; selectLocal escapes only when
	 * the build configuration says so; every other method does not.
	 */
	private boolean checkIfParametersRequireSQLEscaping(String methodNamespace, String methodName) {
		if(StringUtils.equalsIgnoreCase(methodNamespace, "cgo")) {
			if(StringUtils.equalsIgnoreCase(methodName, "update") ||
					StringUtils.equalsIgnoreCase(methodName, "delete") ||
					StringUtils.equalsIgnoreCase(methodName, "insert")) {
				return true;
			}
			else if(StringUtils.equalsIgnoreCase(methodName, "selectLocal")){
				return CompilationConfiguration.shouldPerformSQLEscapingMyself();
			}
		}

		return false;
	}

	/**
	 * URL encoding applies only when the build configuration enables it and the method is one of
	 * the four cgo remote-file methods listed.
	 */
	private boolean checkIfReplacedValuesRequireURLEscaping(String methodNamespace, String methodName) {
		return  CompilationConfiguration.shouldURLEncodeDataOnRemoteFileRequestMethods() &&
				StringUtils.equalsIgnoreCase(methodNamespace, "cgo") &&
				(StringUtils.equalsIgnoreCase(methodName, "postData") ||
						StringUtils.equalsIgnoreCase(methodName, "sendData") ||
						StringUtils.equalsIgnoreCase(methodName, "openFile") ||
						StringUtils.equalsIgnoreCase(methodName, "previewFile"));
	}

	/**
	 * For each cgo:setPageVar in the chain whose first parameter is ${...} text, marks every plain
	 * parameter of the later actions that contains that text for lazy evaluation, so its value is
	 * not filled in at compile time. Example: in cgo:setPageVar(${x},5);cgo:postData('u',${x}) the
	 * second postData parameter is marked with ${x}. A single action with no trailing chain is not
	 * examined.
	 */
	private void detectParamsThatRequiresLazyReplacement(CompiledAction rootCompiledAction) {
		if(rootCompiledAction.hasTrailingActions()) {
			CompiledAction compiledAction = rootCompiledAction;

			do {
				String methodNamespace = compiledAction.getFunctionNameSpace();
				String methodName = compiledAction.getFunctionName();

				if(StringUtils.equalsIgnoreCase(methodNamespace, "cgo")) {
					if(StringUtils.equalsIgnoreCase(methodName, "setPageVar")) {
						RunTimeMethodParameter parameter = compiledAction.getParameter(0);

						// A first parameter that is a nested action, array or reference ends the
						// whole scan, not just this action; later setPageVar calls are not
						// examined.
						if(parameter instanceof CompiledAction) {
							return;
						}
						else if(parameter instanceof RunTimeMethodArrayParameter) {
							return;
						}
						else if(parameter instanceof RunTimeMethodReferenceParameter) {
							return;
						}

						String targetVariableName = (String) parameter.getValue(VirtualMachine.getVMExecutionContext());

						// Passing null makes any non-empty ${...} text count as a variable name.
						boolean parameterValueIsVariableName = valueIsNamedObject(methodNamespace, methodName, targetVariableName, null);

						if(parameterValueIsVariableName) {
							CompiledAction nextAction = compiledAction.getTrailingAction();

							while(nextAction != null) {
								for(int i = 0; i < nextAction.getNumberOfParameters(); i++) {
									RunTimeMethodParameter nextActionParameter = nextAction.getParameter(i);

									if(nextActionParameter instanceof CompiledAction) {
										continue;
									}
									else if(nextActionParameter instanceof RunTimeMethodArrayParameter) {
										continue;
									}
									else if(nextActionParameter instanceof RunTimeMethodReferenceParameter) {
										continue;
									}

									String nextActionParameterValue = (String) nextActionParameter.getValue(VirtualMachine.getVMExecutionContext());

									// Substring match: a parameter such as 'a${x}b' is marked too.
									if(StringUtils.contains(nextActionParameterValue, targetVariableName)) {
										nextActionParameter.performLazyEvaluation(targetVariableName);
									}
								}

								nextAction = nextAction.getTrailingAction();
							}
						}
					}
					else if(StringUtils.equalsIgnoreCase(methodName, "getValuesFormatted")) {
					}
				}

				compiledAction = compiledAction.getTrailingAction();
			} while(compiledAction != null);
		}
	}

    /**
     * Empty or null input becomes '' when SQL escaping is requested, so the statement still gets
     * an empty SQL literal. With no replaceable items the whole value is SQL-escaped if requested.
     * Otherwise substitution runs only when the value contains ${, @{ or %: variables first, then
     * parameters, then others, then the ENV:dateNow and calendar-date forms. Keys in excludedItems
     * are left untouched.
     */
    public static String replaceValuesFromMap(String parameterValue, ReplaceableItemsCollection expressionReplaceableItems, boolean parameterRequiresSQLEscape, boolean replacedValuesRequiresUrlEscape, ArrayList<String> excludedItems) {
        if(parameterValue == null || parameterValue.length() == 0) {
            if(parameterRequiresSQLEscape) {
                parameterValue = "''";
            }
        }
        else {
            if(expressionReplaceableItems == null || expressionReplaceableItems.size() == 0) {
                if(parameterRequiresSQLEscape) {
                    parameterValue = DatabaseUtils.sqlEscapeString(parameterValue);
                }
            }
            else {
                // A value with none of these markers is returned unchanged, with no SQL escaping.
                if(StringUtils.contains(parameterValue, _variablesPrefix) ||
                        StringUtils.contains(parameterValue, _xmlAttributesPrefix) ||
                        StringUtils.contains(parameterValue, _formElementItemPrefix)) {
                    parameterValue = replaceValueFromValueSet(parameterValue, expressionReplaceableItems.getStorageForVariables(), parameterRequiresSQLEscape, replacedValuesRequiresUrlEscape, excludedItems);
                    parameterValue = replaceValueFromValueSet(parameterValue, expressionReplaceableItems.getStorageForParameters(), parameterRequiresSQLEscape, replacedValuesRequiresUrlEscape, excludedItems);

                    // Each map is applied to the previous result, so a key appearing inside a
                    // value substituted by an earlier map is replaced by a later one.
                    parameterValue = replaceValueFromValueSet(parameterValue, expressionReplaceableItems.getStorageForOthers(), parameterRequiresSQLEscape, replacedValuesRequiresUrlEscape, excludedItems);

                    if(StringUtils.contains(parameterValue, "${ENV:dateNow}")) {
                        parameterValue = StringUtils.replace(parameterValue, "${ENV:dateNow}", SystemDateTime.getCurrentTimestamp());
                    }

                    if(StringUtils.contains(parameterValue, "${ENV:calendarDate_")){

                        String[] environmentalVariablesCollection = StringUtils.substringsBetween(parameterValue, _variablesPrefix, _commonItemSuffix);
                        if(environmentalVariablesCollection != null && environmentalVariablesCollection.length > 0) {
                            for (String variable : environmentalVariablesCollection) {
                                if (StringUtils.startsWith(variable, "ENV:calendarDate_")) {
                                    // Characters 17 to 20 are the four after ENV:calendarDate_,
                                    // the layout preprocessENVCalendarDate produces; for
                                    // ENV:calendarDate_0930_ this gives 0930.
                                    String fixedTime = StringUtils.substring(variable, 17, 21);
                                    // The selected date is the global variable calendarDate in
                                    // namespace ENV, looked up passing the current timestamp;
                                    // modifyTimeOnTimestamp then combines it with the four
                                    // characters.
                                    DataPool.VariableLookUpSet selectedCalendarDateVariable = VariablesPool.getInstance().getGlobalVariable("ENV", "calendarDate", SystemDateTime.getCurrentTimestamp());
                                    String selectedCalendarDate = SystemDateTime.modifyTimeOnTimestamp(selectedCalendarDateVariable.getValueNoNull(), fixedTime);
                                    parameterValue = StringUtils.replace(parameterValue, String.format("${%s}", variable), selectedCalendarDate);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        
		return parameterValue;
	}

    /**
     * Replaces each key of the map found in parameterValue with its value. SQL escaping takes
     * precedence over URL encoding: empty or null values become '' and others go through
     * DatabaseUtils.sqlEscapeString, which quotes them and doubles inner quotes, so O'Brien
     * becomes 'O''Brien'. HashMap iteration order is unspecified, so overlapping keys may be
     * applied in any order.
     */
    private static String replaceValueFromValueSet(String parameterValue, HashMap<String, String> expressionReplaceableItems, boolean parameterRequiresSQLEscape, boolean replacedValuesRequiresUrlEscape, ArrayList<String> excludedItems) {
        for(String replaceableItem : expressionReplaceableItems.keySet()) {
            if(excludedItems != null && excludedItems.contains(replaceableItem)) {
                continue;
            }

            if(parameterRequiresSQLEscape) {
                if(expressionReplaceableItems.get(replaceableItem) == null || expressionReplaceableItems.get(replaceableItem).length() == 0) {
                    parameterValue = StringUtils.replace(parameterValue, replaceableItem, "''");
                }
                else {
                    parameterValue = StringUtils.replace(parameterValue, replaceableItem, DatabaseUtils.sqlEscapeString(expressionReplaceableItems.get(replaceableItem)));
                }
            }
            else if(replacedValuesRequiresUrlEscape) {
                try {
                    parameterValue = StringUtils.replace(parameterValue, replaceableItem, URLEncoder.encode(expressionReplaceableItems.get(replaceableItem), "UTF-8"));
                }
                catch(Exception ex) {
                    parameterValue = StringUtils.replace(parameterValue, replaceableItem, expressionReplaceableItems.get(replaceableItem));
                }
            }
            else {
                parameterValue = StringUtils.replace(parameterValue, replaceableItem, expressionReplaceableItems.get(replaceableItem));
            }
        }

        return parameterValue;
    }

	/**
	 * Grammar: namespace ':' name '(' parameters ')', optionally followed by ';' and another
	 * action. On ';' a new CompiledAction is linked as the trailing action and made current while
	 * the rest is parsed, then the original is restored, so a;b;c builds the chain a then b then
	 * c.
	 */
	private void action(ReplaceableItemsCollection expressionReplaceableItems) throws Exception {
		functionQualifiedName();

		match(Token.LeftBracket);

		parameters(expressionReplaceableItems);

		match(Token.RightBracket);

		if(currentTokenIs(Token.Semicolon)) {
			CompiledAction currentAction = _compiledAction;
			_compiledAction = new CompiledAction();
			currentAction.addTrailingAction(_compiledAction);

			nextToken();
			action(expressionReplaceableItems);

			_compiledAction = currentAction;
		}
	}

	/**
	 * Starts at the function name because parameter has already read the namespace and its ':' and
	 * set the namespace on the new action.
	 */
	private void nestedAction(ReplaceableItemsCollection expressionReplaceableItems) throws Exception {
		functionName();

		match(Token.LeftBracket);

		parameters(expressionReplaceableItems);

		match(Token.RightBracket);

		if(currentTokenIs(Token.Semicolon)) {
			CompiledAction currentAction = _compiledAction;
			_compiledAction = new CompiledAction();
			currentAction.addTrailingAction(_compiledAction);

			nextToken();
			action(expressionReplaceableItems);

			_compiledAction = currentAction;
		}
	}

	private void functionQualifiedName() throws Exception {
		functionNameSpace();

		match(Token.Colon);

		functionName();
	}

	private void functionNameSpace() throws Exception {
		if(_token != Token.Identifier) {
			throw new Exception("namespace expected");
		}

		String nameSpace = _lexer.getStringValue();

		_compiledAction.setFunctionNameSpace(nameSpace);

		nextToken();
	}

	private void functionName() throws Exception {
		if(_token != Token.Identifier) {
			throw new Exception("namespace expected");
		}

		String fnName = _lexer.getStringValue();
		_compiledAction.setFunctionName(fnName);

		nextToken();
	}

	/**
	 * Parses items until ')', one call per item; commas and quote tokens are consumed by parameter
	 * itself. An unterminated list reaches Eof, which parameter rejects with an exception, so the
	 * recursion ends.
	 */
	private void parameters(ReplaceableItemsCollection expressionReplaceableItems) throws Exception {
		if(_token != Token.RightBracket) {
			parameter(expressionReplaceableItems);
			parameters(expressionReplaceableItems);
		}
	}
	/**
	 * Parses one item and adds zero, one or two parameters to the current action, or stores an
	 * array value. Every branch consumes at least one token except ')', which is left for the
	 * caller to match.
	 */
	private void parameter(ReplaceableItemsCollection expressionReplaceableItems) throws Exception {
		if(currentTokenIs(Token.Identifier)) {
			String parameterText = _lexer.getStringValue();

			nextToken();

			// Inside an array element, a word or quoted text after "key:" is the value.
			if(_expectingArrayVariableValue){
				_arrayParameterVariable = parameterText;
			}
			else if(currentTokenIs(Token.Colon)) {
				if(_parsingArrayParameters){
					// The value is parsed with _expectingArrayVariableValue set, so parameter
					// stores it in _arrayParameterVariable; then key and value are recorded.
					// Example: [name:${x},age:3] gives name to ${x} and age to 3.
					String mappedVariableName = parameterText;

					_expectingArrayVariableValue = true;
					nextToken();
					parameter(expressionReplaceableItems);
					_expectingArrayVariableValue = false;

					_arrayParameters.putElement(mappedVariableName, _arrayParameterVariable);

				}
				else{

					// The text names a registered library, so this is a nested call; it is parsed
					// into its own CompiledAction and added as a single parameter of the enclosing
					// action.
					if(itemIsRuntimeLibraryNameSpace(parameterText)) {
						CompiledAction parentCompiledAction = _compiledAction;
						_compiledAction = new CompiledAction();
						_compiledAction.setFunctionNameSpace(parameterText);
						nextToken();
						nestedAction(expressionReplaceableItems);
						parentCompiledAction.addParameter(_compiledAction);
						_compiledAction = parentCompiledAction;
					}
					else 	{
						// Any other name:value pair is flattened into two consecutive parameters,
						// the name and the value text. Example: qty:${v} adds qty and ${v};
						// code:%field adds code and %field.
						String dbElementName = parameterText;

						nextToken();

						if(currentTokenIs(Token.Variable))	{
							nextToken();

							if(!currentTokenIs(Token.Identifier)) {
								throw new Exception("parameters error - a data element was expected");
							}

							String varNameSpace = "";
							String varName = _lexer.getStringValue();

							nextToken();

							if(currentTokenIs(Token.Colon)) {
								varNameSpace = varName;
								nextToken();

								if(_token != Token.Identifier) {
									throw new Exception("Variable name expected");
								}

								varName = _lexer.getStringValue();

								nextToken();
							}

							match(Token.RightCurlyBracket);

							_compiledAction.addParameter(new RunTimeMethodParameter(dbElementName));

							String runtimeMethodArgument;

							if(varNameSpace.length() == 0) {
								runtimeMethodArgument = String.format("${%s}", varName);
							}
							else {
								runtimeMethodArgument = String.format("${%s:%s}", varNameSpace, varName);
							}

							_compiledAction.addParameter(new RunTimeMethodParameter(runtimeMethodArgument));
						}
						else if(currentTokenIs(Token.ElementId)) {
							_compiledAction.addParameter(new RunTimeMethodParameter(dbElementName));

							String varName = _lexer.getStringValue();
							_compiledAction.addParameter(new RunTimeMethodParameter(String.format("%%%s", varName)));

							nextToken();
						}
						else if(currentTokenIs(Token.Identifier)) {
							_compiledAction.addParameter(new RunTimeMethodParameter(dbElementName));

							String identifierValue = _lexer.getStringValue();
							_compiledAction.addParameter(new RunTimeMethodParameter(identifierValue));
							nextToken();
						}
						else if(currentTokenIs(Token.Number)) {
							_compiledAction.addParameter(new RunTimeMethodParameter(dbElementName));

							String identifierValue = String.valueOf(_lexer.getNumericValue());
							_compiledAction.addParameter(new RunTimeMethodParameter(identifierValue));
							nextToken();
						}
						else {
							throw new Exception("parameters error");
						}
					}
				}
			}
			else if(parameterContainsAction(parameterText)) {
				ActionInterpreter actionInterpreter = new ActionInterpreter();
				CompiledAction actionInParameter = actionInterpreter.parse(parameterText, expressionReplaceableItems);
				_compiledAction.addParameter(actionInParameter);
			}
			else {
				_compiledAction.addParameter(new RunTimeMethodParameter(parameterText));
			}
		}
		else if(currentTokenIs(Token.Number)) {
			int param = _lexer.getNumericValue();

			if(_expectingArrayVariableValue){
				_arrayParameterVariable = String.valueOf(param);
			}
			else{
				_compiledAction.addParameter(new RunTimeMethodParameter(String.valueOf(param)));
			}

			nextToken();
		}
		else if(currentTokenIs(Token.Variable)) {
			nextToken();

			if(_token != Token.Identifier) {
				throw new Exception("Variable name expected");
			}

			String varNameSpace = "";
			String varName = _lexer.getStringValue();

			nextToken();

			if(currentTokenIs(Token.Colon)) {
				varNameSpace = varName;
				nextToken();

				if(_token != Token.Identifier) {
					throw new Exception("Variable name expected");
				}

				varName = _lexer.getStringValue();

				nextToken();
			}

			match(Token.RightCurlyBracket);

			String runtimeMethodArgument;

			if(varNameSpace.length() == 0) {
				runtimeMethodArgument = String.format("${%s}", varName);
			}
			else {
				runtimeMethodArgument = String.format("${%s:%s}", varNameSpace, varName);
			}

			if(_expectingArrayVariableValue) {
				_arrayParameterVariable = runtimeMethodArgument;
			}
			else {
				_compiledAction.addParameter(new RunTimeMethodParameter(runtimeMethodArgument));
			}
		}
		else if(currentTokenIs(Token.XmlVariable)) {
			nextToken();
			if(_token != Token.Identifier) {
				throw new Exception("Variable name expected");
			}

			String varName = _lexer.getStringValue();

			nextToken();

			match(Token.RightCurlyBracket);

			_compiledAction.addParameter(new RunTimeMethodParameter(String.format("@{%s}", varName)));
		}
		else if(currentTokenIs(Token.LocalVariable)) {
			nextToken();
			if(_token != Token.Identifier) {
				throw new Exception("Variable name expected");
			}

			String varName = _lexer.getStringValue();

			_compiledAction.addParameter(new RunTimeMethodReferenceParameter(varName));

			nextToken();
		}
		else if(currentTokenIs(Token.ElementId)) {
			String varName = _lexer.getStringValue();

			_compiledAction.addParameter(new RunTimeMethodParameter(String.format("%%%s", varName)));

			nextToken();
		}
		else if(currentTokenIs(Token.DatabaseStorage)) {
			nextToken();
			if(_token != Token.Identifier) {
				throw new Exception("Variable name expected");
			}

			String storageName = _lexer.getStringValue();

			_compiledAction.addParameter(new RunTimeMethodParameter(String.format("db:%s", storageName)));

			nextToken();
		}
		else if(currentTokenIs(Token.True)) {
			_compiledAction.addParameter(new RunTimeMethodParameter("true"));
			nextToken();
		}
		else if(currentTokenIs(Token.False)) {
			_compiledAction.addParameter(new RunTimeMethodParameter("false"));
			nextToken();
		}
		else if(currentTokenIs(Token.Comma) || currentTokenIs(Token.SingleQuote) || currentTokenIs(Token.DoubleQuote)) {
			if(_expectingArrayVariableValue){
				if(currentTokenIs(Token.Comma)){
					_arrayParameterVariable = "";
				}
			}
			nextToken();
		}
		else if(currentTokenIs(Token.RightBracket)) {
			// The closing parenthesis is consumed by the caller.
		}
		else if(currentTokenIs(Token.LeftSquareBracket)) {
			// Elements accumulate until ']' adds them as one parameter named elements.
			_parsingArrayParameters = true;

			_arrayParameters = new RunTimeMethodArrayParameter("elements");

			nextToken();
		}
		else if(currentTokenIs(Token.RightSquareBracket)) {
			// A ']' straight after "key:" gives that element an empty value.
			if(_expectingArrayVariableValue){
				_arrayParameterVariable = "";
			}

			_parsingArrayParameters = false;

			_compiledAction.addParameter(_arrayParameters);

			nextToken();
		}
		else {
			throw new Exception("parameters error");
		}
	}

	/**
	 * Skips Ignore tokens, which the lexer returns for a '%' not followed by a name.
	 */
	private void nextToken() throws IOException {
		_token = _lexer.getToken();
		if(_token == Token.Ignore) {
			do {
				_token = _lexer.getToken();
			} while(_token == Token.Ignore && _token != Token.Eof);
		}
	}

	/**
	 * Consumes the expected token or throws; parse catches the exception and keeps the partial
	 * result.
	 */
	private void match(int token) throws Exception {
		if(_token != token) {
			throw new Exception("Syntax error");
		}

		nextToken();
	}

	private boolean currentTokenIs(int token) {
		return _token == token;
	}

	/**
	 * Wraps StreamTokenizer and maps its results to Token codes. Words and quoted strings both
	 * become Identifier with the text in getStringValue; single punctuation characters come back
	 * as their own character code.
	 */
	private class Lexer
	{
		public Lexer(String inputString) {
			
			if(inputString != null) {
				_inputTokenizer = new StreamTokenizer(new BufferedReader(new StringReader(inputString), 8192));

				_inputTokenizer.ordinaryChar('\\');

				// A space is a word character, so unquoted text with inner spaces is one word;
				// leading whitespace is still skipped.
				_inputTokenizer.wordChars(' ', ' ');
				_inputTokenizer.wordChars('_', '_');

				// Making '-', '.' and digits ordinary first clears StreamTokenizer's number
				// parsing for them; re-adding them as word characters means values like 12.5, a-b
				// or 007 come back as words with their text intact.
				_inputTokenizer.ordinaryChars('-', '.');
				_inputTokenizer.ordinaryChars('0', '9');

				_inputTokenizer.wordChars('-', '.');
				_inputTokenizer.wordChars('0', '9');

				// '/' starts a comment by default; making it ordinary and then a word character
				// keeps text such as a/b instead of cutting the rest of the line.
				_inputTokenizer.ordinaryChar('/');
				_inputTokenizer.wordChars('/', '/');

				// Text in either quote becomes one token with the quotes removed.
				_inputTokenizer.quoteChar(DOUBLE_QUOTE_CHAR);
				_inputTokenizer.quoteChar(SINGLE_QUOTE_CHAR);
			}
		}

		/**
		 * Maps end of input to Eof, words to True, False, DatabaseStorage or Identifier, and
		 * quoted strings to Identifier. After '=', '!', '$', '@' and db it reads one token ahead
		 * to build a two-part token; when the look-ahead does not match it is pushed back so the
		 * next call returns it.
		 */
		public int getToken() throws IOException {
			int currentInputToken = _inputTokenizer.nextToken();

			switch(currentInputToken) {
			case StreamTokenizer.TT_EOF:
				currentInputToken = Token.Eof;
				break;
			case StreamTokenizer.TT_NUMBER:
				_numericValue = (int) _inputTokenizer.nval;
				currentInputToken = Token.Number;
				break;
			case StreamTokenizer.TT_WORD:
				_stringValue = _inputTokenizer.sval;

				if(_stringValue.equalsIgnoreCase("true")) {
					currentInputToken = Token.True;
				}
				else if(_stringValue.equalsIgnoreCase("false")) {
					currentInputToken = Token.False;
				}
				else if(_stringValue.equalsIgnoreCase("db")) {
					// _stringValue already holds db before the look-ahead, so it stays correct
					// when the token is pushed back.
					char followingChar = (char) _inputTokenizer.nextToken();

					if(followingChar == ':') {
						currentInputToken = Token.DatabaseStorage;
					}
					else {
						_inputTokenizer.pushBack();
						currentInputToken = Token.Identifier;
					}
				}
				else {
					currentInputToken = Token.Identifier;
				}

				break;
			case DOUBLE_QUOTE_CHAR:
			case SINGLE_QUOTE_CHAR:
				_stringValue = _inputTokenizer.sval;
				currentInputToken = Token.Identifier;
				break;
			default:
				char inputChar = (char)currentInputToken;

				// A lone '=' or '!' is returned as its character code.
				if(inputChar == '=') {
					char followingChar = (char) _inputTokenizer.nextToken();

					if(followingChar == '=') {
						currentInputToken = Token.Equal;
					}
					else {
						_inputTokenizer.pushBack();
					}
				}
				else if(inputChar == '!') {
					char followingChar = (char) _inputTokenizer.nextToken();
					if(followingChar == '=') {
						currentInputToken = Token.NotEqual;
					}
					else {
						_inputTokenizer.pushBack();
					}
				}
				else if(inputChar == '$') {
					char followingChar = (char) _inputTokenizer.nextToken();

					if(followingChar == '{') {
						currentInputToken = Token.Variable;
					}
					else {
						// The name after '$' is read by the next call.
						_inputTokenizer.pushBack();
						currentInputToken = Token.LocalVariable;
					}
				}
				else if(inputChar == '@') {
					char followingChar = (char) _inputTokenizer.nextToken();

					if(followingChar == '{') {
						currentInputToken = Token.XmlVariable;
					}
					else {
						// A lone '@' is returned as its character code.
						_inputTokenizer.pushBack();
					}
				}
				else if(inputChar == '%') {
					// Reads the token after '%' recursively; a word or quoted string makes
					// ElementId with that name in _stringValue, as with %FORMDATA. Otherwise that
					// token is consumed and Ignore returned, which nextToken skips.
					if(getToken() == Token.Identifier) {
						currentInputToken = Token.ElementId;
					}
					else {
						currentInputToken = Token.Ignore;
					}                    
				}

				break;
			}

			return currentInputToken;
		}
	    
	    public String getStringValue() {
	    	return _stringValue;
	    }
	    
	    public int getNumericValue() {
	    	return _numericValue;
	    }

	    private StreamTokenizer _inputTokenizer;
	    private final int DOUBLE_QUOTE_CHAR = '"';
	    private final int SINGLE_QUOTE_CHAR = '\'';

	    private String _stringValue;
	    private int _numericValue;
	}

	/**
	 * Named tokens start at 1000 to stay clear of character codes and StreamTokenizer's negative
	 * TT_ values; punctuation tokens use the character's own code, '(' being 40 and ';' 59, so the
	 * tokenizer's raw code matches them without mapping.
	 */
	private class Token {
		public static final int Eof = 1000;
		public static final int Number = 1001;
		public static final int Identifier = 1002;
		public static final int Equal = 1003;
		public static final int NotEqual = 1004;
		public static final int True = 1005;
		public static final int False = 1006;
		public static final int Variable = 1007;
		public static final int XmlVariable = 1008;
		public static final int LocalVariable = 1009;
		public static final int Ignore = 1010;
		public static final int ElementId = 1011;
		public static final int DatabaseStorage = 1012;

		public static final int LeftBracket = 40;
		public static final int RightBracket = 41;
		public static final int RightCurlyBracket = 125;
		public static final int LeftSquareBracket = 91;
		public static final int RightSquareBracket = 93;
		public static final int Semicolon = 59;
		public static final int DoubleQuote = 34;
		public static final int SingleQuote = 39;
		public static final int Comma = 44;
		public static final int Colon = 58;
	}


	/**
	 * Rewrites ${...} wrappers using a character stack: each '}' pops back to its '{'. If the
	 * braces follow '$' and the inner text starts with a registered library name and ':', the
	 * wrapper is dropped and the call text kept; any other ${name} is swapped for a ^^(n)^^
	 * placeholder, which has no braces so enclosing items still match, and restored at the end.
	 * Example: ${cgo:f(${a})} becomes cgo:f(^^(0)^^) and then cgo:f(${a}).
	 */
	public static String transformAction(String cellContent) {
		Stack<Character> resolutionStack = new Stack<Character>();
		ArrayList<String> unresolvedVariables = new ArrayList<String>();
		Character currentChar;
		StringBuilder sb = new StringBuilder();
		String replacementValue;
		String unresolvedVariableValue;
		int unresolvedVariablePosition = 0;

		for (int i = 0; i < cellContent.length(); i++) {
			currentChar = cellContent.charAt(i);

			if (currentChar == '}') {
				sb.setLength(0);

				// Characters pop in reverse order; sb is reversed once the item is known to be
				// ${...}.
				while (resolutionStack.size() > 0 && resolutionStack.peek().compareTo('{') != 0) {
					sb.append(resolutionStack.pop());
				}

				if (resolutionStack.size() > 0 && resolutionStack.peek().compareTo('{') == 0) {
					resolutionStack.pop();
				}

				if (resolutionStack.size() > 0 && resolutionStack.peek().compareTo('$') == 0) {
					resolutionStack.pop();

					sb.reverse();

					if (itemIsRuntimeMethod(sb.toString())) {
						replacementValue = sb.toString();
					}
					else {                    
						replacementValue = String.format("^^(%d)^^", unresolvedVariablePosition);
						unresolvedVariableValue = String.format("${%s}", sb.toString());
						// Placeholder n keeps the original ${name} at list index n.
						unresolvedVariables.add(unresolvedVariablePosition, unresolvedVariableValue);
						unresolvedVariablePosition++;
					}

					// The replacement goes back on the stack so an enclosing ${...} sees it as
					// plain characters.
					for (int j = 0; j < replacementValue.length(); j++) {
						resolutionStack.push(replacementValue.charAt(j));
					}
				}
			}
			else
			{
				resolutionStack.push(currentChar);
			}
		}

		// Drain the stack; its contents come out reversed.
		sb.setLength(0);
		while (resolutionStack.size() > 0) {
			sb.append(resolutionStack.pop());
		}

		sb.reverse();
		String resolvedExpression = sb.toString();

		// Placeholders are restored from the highest index down.
		while(unresolvedVariablePosition > 0)
		{
			unresolvedVariablePosition--;
			replacementValue = String.format("^^(%d)^^", unresolvedVariablePosition);
			resolvedExpression = resolvedExpression.replace(replacementValue, unresolvedVariables.get(unresolvedVariablePosition));
		}

		return resolvedExpression;
	}

	/**
	 * True when the text equals a registered library name, ignoring case.
	 */
	private static boolean itemIsRuntimeLibraryNameSpace(String itemValue) {
		Set<String> dynamicLibraries = VirtualMachine.getVMExecutionContext().getRegisteredLibrariesNames();

		for(String libraryName : dynamicLibraries) {
			if(StringUtils.equalsIgnoreCase(itemValue, libraryName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the text starts with a registered library name and ':', compared case-sensitively.
	 */
	private static boolean itemIsRuntimeMethod(String itemValue) {
		Set<String> dynamicLibraries = VirtualMachine.getVMExecutionContext().getRegisteredLibrariesNames();

		for(String libraryName : dynamicLibraries) {
			if(itemValue.startsWith(String.format("%s:", libraryName))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the text starts with library:function for a registered function of a registered
	 * library. It is a prefix test, so anything after the function name, such as its argument
	 * list, is allowed.
	 */
	private boolean parameterContainsAction(String content) {
		Set<String> dynamicLibraries = VirtualMachine.getVMExecutionContext().getRegisteredLibrariesNames();

		for(String libraryName : dynamicLibraries)
		{
			if(!content.startsWith(String.format("%s:", libraryName))) {
				continue;
			}

			Set<String> dynamicLibraryFunctions = VirtualMachine.getVMExecutionContext().getRegisteredLibraryFunctionsNames(libraryName);
			for(String functionName : dynamicLibraryFunctions)
			{
				if(content.startsWith(String.format("%s:%s", libraryName, functionName))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True for text wrapped in ${ and } that contains a registered library name followed by ':'
	 * anywhere inside, for example ${cgo:fn(x)} when cgo is registered.
	 */
	public static boolean contentContainsAction(String content) {
		if(!StringUtils.startsWith(content, "${") || !StringUtils.endsWith(content, "}")) {
			return false;
		}

		Set<String> dynamicLibraries = VirtualMachine.getVMExecutionContext().getRegisteredLibrariesNames();
		for(String libraryName : dynamicLibraries) {
			if(content.contains(String.format("%s:", libraryName))){
				return true;
			}
		}

		return false;
	}

	public static void addShadowParamsForFitTextAction(CompiledAction compiledAction, View view) {
		/*===================================================================================================================================
		Extension to CompiledAction:
		Runs through the compiled actions in the "linked list" of current CompiledAction searching for cgo:fitText or fitTextToLines Action.
		And Adds a value to shadow variable "TargetView" if the action is present.
		===================================================================================================================================*/
		if(null == compiledAction) return;
		if(null == view) return;

		// Only the trailing chain is walked; actions nested as parameters are not visited. Names
		// are compared case-sensitively, unlike the equalsIgnoreCase checks used elsewhere.
		CompiledAction actionCandidate = compiledAction;
		while(null != actionCandidate){
			if(actionCandidate.getFunctionNameSpace().equals("cgo"))
				if(actionCandidate.getFunctionName().equals("fitText") || actionCandidate.getFunctionName().equals("fitTextToLines")){
					actionCandidate.getShadowParameters().TargetView = view;
				}
			actionCandidate = actionCandidate.getTrailingAction();
		}
	}
}
