/*
 * Substitutes placeholders in strings (${name}, @{name} and %NS:NAME form items) with values
 * looked up in DataPool instances or computed from the clock, optionally quoting or SQL-escaping
 * those values. There are two routes. In the first, findReplaceableItems gathers
 * placeholder-to-value pairs into a caller's map, possibly across several pools as resolveInPool
 * does, and replaceVariables then rewrites the string from that map. In the second,
 * resolveVariablesInExpression and its public wrappers look up and substitute in one pass against
 * a single pool. Both routes switch to a character stack when a brace pair encloses another
 * placeholder, so inner items are handled before the enclosing ones.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.time.SystemDateTime;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Obtained only through getInstance; the fields below are read but never changed by the shown
 * code.
 */
public class VariableResolver {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static VariableResolver _instance = new VariableResolver();
    /**
     * Markers checked before any parsing; an expression containing none of the three needs no
     * further work.
     */
    private static String _variablesPrefix = "${";
    private static String _xmlAttributesPrefix = "@{";
    /**
     * Starts a form-element item, which runs up to the next comma, space, ')', ']', single quote
     * or ampersand.
     */
    private static String _formElementItemPrefix = "%";

    private VariableResolver() {

        // empty constructor
    }

    public static VariableResolver getInstance(){
        return _instance;
    }

    /**
     * Adds an entry to itemsMap for each placeholder in sourceExpression that dataPool yields a
     * value for, keyed by the placeholder's literal text; unresolved items add nothing and the
     * expression is not changed. put overwrites an existing key, so when resolveInPool calls this
     * once per pool with one shared map, the pool visited last wins.
     */
    public void findReplaceableItems(String sourceExpression, DataPool dataPool, HashMap<String, String> itemsMap)
    {
        // Null or empty input leaves the map untouched.
        if (sourceExpression == null || sourceExpression.length() == 0 || dataPool == null || itemsMap == null){
            return;
        }

        if (!StringUtils.contains(sourceExpression, _variablesPrefix) &&
                !StringUtils.contains(sourceExpression, _xmlAttributesPrefix) &&
                !StringUtils.contains(sourceExpression, _formElementItemPrefix)){
            return; // there are no possible replaceable items
        }

        // % items are gathered first and independently of the brace syntax, so they are collected
        // in both branches below.
        findReplaceableItemsInForm(sourceExpression, dataPool, itemsMap);

        // try to find all replaceable items
        if (this.expressionContainsNestedVariables(sourceExpression)) {
            // Characters are pushed until a '}' closes the innermost brace, and popping back to
            // '{' yields that item's name in reverse. Resolved values are not pushed back, so an
            // enclosing item's name is built only from its own remaining characters: ${a${b}}
            // records ${b} and then ${a}.
            Stack<Character> resolutionStack = new Stack<Character>();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < sourceExpression.length(); i++) {
                Character currentChar = sourceExpression.charAt(i);

                if (currentChar == '}') {
                    // One buffer is reused, cleared at each closing brace.
                    sb.setLength(0);
                    // resolve variable
                    while (resolutionStack.size() > 0 && resolutionStack.peek().compareTo(Character.valueOf('{')) != 0) {
                        sb.append(resolutionStack.pop());
                    }

                    if (resolutionStack.size() > 0 && resolutionStack.peek().compareTo(Character.valueOf('{')) == 0) {
                        resolutionStack.pop(); // '{'
                    }

                    // Only braces preceded by '$' or '@' count as items; for a plain {x} the
                    // popped characters are simply discarded.
                    if (resolutionStack.size() > 0 && resolutionStack.peek().compareTo(Character.valueOf('$')) == 0) {
                        resolutionStack.pop(); // '$'

                        // Characters came off the stack last-first, so the buffer is reversed to
                        // restore the name.
                        sb.reverse();

                        String replacementValue = findReplacementValue(sb.toString(), dataPool);

                        if (replacementValue != null){
                            itemsMap.put(String.format("${%s}", sb.toString()), replacementValue);
                        }
                    }

                    if (resolutionStack.size() > 0 && resolutionStack.peek().compareTo(Character.valueOf('@')) == 0) {
                        resolutionStack.pop(); // '@'

                        sb.reverse();

                            String replacementValue = findReplacementValue(sb.toString(), dataPool);

                        if (replacementValue != null){
                            itemsMap.put(String.format("@{%s}", sb.toString()), replacementValue);
                        }
                    }
                }else{
                    resolutionStack.push(currentChar);
                }
            }

            sb.setLength(0);

        }else{
            // Without nesting, each ${...} and @{...} body is taken directly; a null array means
            // none of that kind exists.
            String[] variables = StringUtils.substringsBetween(sourceExpression, "${", "}");
            String[] xmlAttributes = StringUtils.substringsBetween(sourceExpression, "@{", "}");

            if (variables != null) {
                for (String variable : variables) {

                    String replacementValue = findReplacementValue(variable, dataPool);

                    if (replacementValue != null){
                        itemsMap.put(String.format("${%s}", variable), replacementValue);
                    }
                }
            }

            if (xmlAttributes != null) {
                for (String attribute : xmlAttributes) {

                    String replacementValue = findReplacementValue(attribute, dataPool);

                    if (replacementValue != null){
                        itemsMap.put(String.format("@{%s}", attribute), replacementValue);
                    }
                }
            }
        }
    }

    /**
     * Scans left to right for '%'. Each item runs from the '%' up to, but excluding, the nearest
     * terminator, and its text, leading '%' included, is both the lookup name and the map key.
     * Example: in a=%F:x,b the '%' is at index 2 and the comma at 6, so %F:x is looked up with
     * namespace %F and name x.
     */
    private void findReplaceableItemsInForm(String expression, DataPool dataPool, HashMap<String, String> itemsMap)
    {
        int startPos = 0;
        boolean goForward = true;

        while (goForward){
            int startPosition = StringUtils.indexOf(expression, '%', startPos);
            if (startPosition == -1){
                goForward = false;
                continue;
            }
            int endPosition = Integer.MAX_VALUE;
            int nextComma = StringUtils.indexOf(expression, ',', startPosition);
            int nextSpace = StringUtils.indexOf(expression, ' ', startPosition);
            int nextRightParenthesis = StringUtils.indexOf(expression, ')', startPosition);
            int nextRightSquareBracket = StringUtils.indexOf(expression, ']', startPosition);
            int nextSingleQuote = StringUtils.indexOf(expression, '\'', startPosition);
            int nextAmpersand = StringUtils.indexOf(expression, '&', startPosition);

            // A missing terminator becomes Integer.MAX_VALUE, so the minimum below ignores it.
            if (nextComma == -1){
                nextComma = Integer.MAX_VALUE;
            }
            if (nextSpace == -1){
                nextSpace = Integer.MAX_VALUE;
            }
            if (nextRightParenthesis == -1){
                nextRightParenthesis = Integer.MAX_VALUE;
            }
            if (nextRightSquareBracket == -1){
                nextRightSquareBracket = Integer.MAX_VALUE;
            }
            if (nextSingleQuote == -1){
                nextSingleQuote = Integer.MAX_VALUE;
            }
            if (nextAmpersand == -1){
                nextAmpersand = Integer.MAX_VALUE;
            }

            // Minimum of the six terminator positions. It always lies past startPosition, because
            // the '%' there is not a terminator, so every pass advances.
            endPosition = (nextComma < nextRightParenthesis) ? nextComma : nextRightParenthesis;
            endPosition = (endPosition < nextSpace) ? endPosition : nextSpace;
            endPosition = (endPosition < nextRightSquareBracket) ? endPosition : nextRightSquareBracket;
            endPosition = (endPosition < nextSingleQuote) ? endPosition : nextSingleQuote;
            endPosition = (endPosition < nextAmpersand) ? endPosition : nextAmpersand;

            // An item with no terminator after it, such as one ending the expression, is not
            // collected, and the scan stops.
            if (endPosition < Integer.MAX_VALUE) {
                String elementItemString = StringUtils.substring(expression, startPosition, endPosition);
                String replacementValue = findReplacementValue(elementItemString, dataPool);
                if (replacementValue != null){
                    itemsMap.put(elementItemString, replacementValue);
                }

                // Resuming at the terminator lets the next '%' be found.
                startPos = endPosition;
            }else{
                goForward = false;
            }
        }
    }

    /**
     * Returns the value for one placeholder name, or null when the item should stay unrecorded.
     * Names starting with cgo. are never resolved, and the ENV date names are computed from the
     * clock rather than read from dataPool.
     */
    private String findReplacementValue(String sourceStringName, DataPool dataPool){

        String result = null;

        if (StringUtils.startsWith(sourceStringName, "cgo.")) {
            // cgo. prefixed variables are left unresolved here
        }else if (StringUtils.equals(sourceStringName, "ENV:dateNow")){
            result = SystemDateTime.getCurrentTimestamp();
        }
        else if (StringUtils.startsWith(sourceStringName, "ENV:calendarDate_")){
            // ENV:calendarDate_ is 17 characters long, so this takes the four characters right
            // after the underscore and ignores anything beyond index 20. They go to
            // modifyTimeOnTimestamp with the global ENV calendarDate value, whose lookup is given
            // the current timestamp as its third argument.
            String calcDay = StringUtils.substring(sourceStringName, 17, 21);
            DataPool.VariableLookUpSet selectedCalendarDateVariable = VariablesPool.getInstance().getGlobalVariable("ENV", "calendarDate",SystemDateTime.getCurrentTimestamp());
            result = SystemDateTime.modifyTimeOnTimestamp(selectedCalendarDateVariable.getValueNoNull(), calcDay);
        }
        else{
            // should be variables from the dataPool
            DataPool.VariableLookUpSet varResult;
            String replaceValue;
            // NS:NAME splits into a namespace and a name. A name with no ':', or with more than
            // one, is looked up under the empty namespace using only its first part, so a:b:c
            // resolves as a.
            String[] subSourceStringNames = StringUtils.split(sourceStringName, ':');

            if (subSourceStringNames.length == 2){
                varResult  = dataPool.getVariableValue(subSourceStringNames[0], subSourceStringNames[1], "");
            }else{
                varResult  = dataPool.getVariableValue("", subSourceStringNames[0], "");
            }

            DataPool.VariableLookUpSet.VariableLookUpResult lookUpResult = varResult.getResult();
            // Only Resolved and VariableEmpty produce a value; any other result leaves the item
            // unrecorded. replaceItemValue accepts a wider set of results.
            if ( lookUpResult== DataPool.VariableLookUpSet.VariableLookUpResult.Resolved ||
                    lookUpResult == DataPool.VariableLookUpSet.VariableLookUpResult.VariableEmpty) {
                replaceValue = varResult.getValueNoNull();
                if (replaceValue != null){
                    result = replaceValue;
                }
            }
        }

        return result;
    }

    /**
     * Rewrites every occurrence of each map key with its value. ENV date keys in ${...} form are
     * recomputed from the clock here instead of using the stored value. Keys are visited in
     * HashMap order, which is unspecified, so if one value contains another key the outcome
     * depends on that order.
     */
    public String replaceVariables(String sourceStringExpression, HashMap<String, String> replaceAbleItems){
        // A null expression or map returns the expression unchanged.
        if (sourceStringExpression == null || replaceAbleItems == null){
            return sourceStringExpression;
        }

        for (Map.Entry<String, String> entry : replaceAbleItems.entrySet()) {
            if (StringUtils.equals(entry.getKey(), "${ENV:dateNow}")){
                sourceStringExpression = StringUtils.replace(sourceStringExpression, entry.getKey(), SystemDateTime.getCurrentTimestamp());
            }else if (StringUtils.startsWith(entry.getKey(), "${ENV:calendarDate_")){
                // The key still carries ${, so the four modifier characters sit two positions
                // later than in findReplacementValue, at indexes 19 to 22.
                String calcDay = StringUtils.substring(entry.getKey(), 19, 23);
                DataPool.VariableLookUpSet selectedCalendarDateVariable = VariablesPool.getInstance().getGlobalVariable("ENV", "calendarDate",SystemDateTime.getCurrentTimestamp());
                String selectedCalendarDate = SystemDateTime.modifyTimeOnTimestamp(selectedCalendarDateVariable.getValueNoNull(), calcDay);
                sourceStringExpression = StringUtils.replace(sourceStringExpression, entry.getKey(), selectedCalendarDate);
            }
            else{
                sourceStringExpression = StringUtils.replace(sourceStringExpression, entry.getKey(), entry.getValue());
            }
        }

        return sourceStringExpression;
    }

    /**
     * Resolves itemValue against page parameters and page variables, each under the empty
     * namespace, plus the global VariablesPool. containerPage must be non-null, since it is
     * dereferenced at once. A key found in more than one pool takes the value of the pool iterated
     * last.
     */
    public String resolveItemInPageAndGlobalScope(ApplicationPage containerPage, String itemValue){
        DataPoolCollection dataCollection = new DataPoolCollection();
        ContentValuesPool pageParametersDataPool = new ContentValuesPool();
        pageParametersDataPool.addContentValues("", containerPage.getPageParameters());
        dataCollection.add(pageParametersDataPool);

        ContentValuesPool pageVariablesDataPool = new ContentValuesPool();
        pageVariablesDataPool.addContentValues("", containerPage.getPageVariables());
        dataCollection.add(pageVariablesDataPool);
        dataCollection.add(VariablesPool.getInstance());

        return resolveItemInDataCollection(itemValue, dataCollection);
    }

    /**
     * Runs up to two passes: ENV placeholders first, then the caller's pools.
     */
    public String resolveItemInDataCollection(String itemValue, DataPoolCollection poolCollection){
        String result = null;
        // The first pass replaces ${ENV:...} items before the main pools are searched, so those
        // names never reach the pools' own lookup.
        if (StringUtils.contains(itemValue, "${ENV:")){

            String[] variablesCollection = StringUtils.substringsBetween(itemValue, "${", "}");
            if (variablesCollection != null && variablesCollection.length > 0){

                // These values go into a pool under namespace global. During the pass, the ENV
                // values themselves come from findReplacementValue reading the clock, not from
                // this pool.
                ContentValuesPool envDateDataPool = new ContentValuesPool();
                ContentValues envdateValues = new ContentValues();
                for(String variable : variablesCollection){
                    if (StringUtils.equals(variable, "ENV:dateNow")){
                        envdateValues.put("${ENV:dateNow}", SystemDateTime.getCurrentTimestamp());
                    }else if (StringUtils.startsWith(variable, "ENV:calendarDate_")){
                        String calcDay = StringUtils.substring(variable, 17, 21);
                        DataPool.VariableLookUpSet selectedCalendarDateVariable = VariablesPool.getInstance().getGlobalVariable("ENV", "calendarDate",SystemDateTime.getCurrentTimestamp());
                        String selectedCalendarDate = SystemDateTime.modifyTimeOnTimestamp(selectedCalendarDateVariable.getValueNoNull(), calcDay);
                        envdateValues.put("${ENV:dateNow}", selectedCalendarDate);
                    }
                }
                envDateDataPool.addContentValues("global", envdateValues);

                DataPoolCollection envdatePoolCollection = new DataPoolCollection();
                envdatePoolCollection.add(envDateDataPool);

                // Other items in itemValue are offered to this small pool too; whatever stays
                // unresolved is left for the second pass.
                itemValue = resolveInPool(itemValue,  envdatePoolCollection ) ;
            }
        }

        result = resolveInPool(itemValue, poolCollection);
        return result;
    }

    /**
     * Collects values from every pool in the collection into one map, then rewrites itemValue
     * once. A null or empty collection returns itemValue untouched.
     */
    private String resolveInPool(String itemValue, DataPoolCollection poolCollection) {
        String result;
        if (poolCollection != null && poolCollection.size() != 0) {
            Iterator<DataPool> it = poolCollection.iterator();
            HashMap<String, String> actionReplaceableItems = new HashMap<String, String>();
            while (it.hasNext()) {
                DataPool pool = it.next();
                findReplaceableItems(itemValue, pool, actionReplaceableItems);
            }

            result = replaceVariables(itemValue, actionReplaceableItems);
            actionReplaceableItems.clear();
        }else{
            result = itemValue;
        }
        return result;
    }

    /**
     * Descr: If there are items to be replaced will be replaced with their corresponding values
     * @param expression
     * @param dataPool
     * @return
     */
    public String resolveVariables(String expression, DataPool dataPool){
        // No escaping: values are inserted exactly as looked up.
        return resolveVariablesInExpression(expression, dataPool, false, false, false);
    }

    /**
     * Descr:update the dbquery by replacing variables if needed
     * @param databaseQuery: query to be parsed
     * @return Parsed Database Query
     */
    public String resolveDbQuery(String databaseQuery, DataPool dataPool){

        // The configuration decides whether values pass through DatabaseUtils.sqlEscapeString,
        // which wraps them in single quotes and doubles any embedded single quote.
        boolean shouldEscapeQueriesMySelf = CompilationConfiguration.shouldPerformSQLEscapingMyself();

        return resolveVariablesInExpression(databaseQuery, dataPool, false, shouldEscapeQueriesMySelf, false);
    }

    public String resolveAction(String action, DataPool dataPool){
        // Actions use auto-escaping with double quotes: a value containing a listed special
        // character or a URL is wrapped in double quotes, and other values are inserted bare.
        return resolveVariablesInExpression(action, dataPool, true, false, true);
    }

    public String resolveVariables(String expression, DataPool dataPool, boolean autoEscapeValues, boolean sqlEscapeValues, boolean doubleQuoteEscaping){

        return resolveVariablesInExpression(expression, dataPool, autoEscapeValues, sqlEscapeValues, doubleQuoteEscaping);

    }

    /**
     * Substitutes placeholders in one pass, escaping each value according to the flags. % items
     * are never substituted here, so an expression whose only marker is % comes back unchanged.
     * Unresolved items keep their original text.
     */
    private String resolveVariablesInExpression(String expression, DataPool dataPool, boolean autoEscapeValues, boolean sqlEscapeValues, boolean doubleQuoteEscaping){
        String result;

        if (!StringUtils.contains(expression, _variablesPrefix) &&
                !StringUtils.contains(expression, _xmlAttributesPrefix) &&
                !StringUtils.contains(expression, _formElementItemPrefix)){
            return expression; // there are no items to be resolved
        }

        // there are items in the form ${VAR1} or @{RESPONSE_BODY/xml_path_information} or %NS:VARNAME
        // In case we do have embedded variables in the source string we have to resolve them first

        // check for embedded string items
        if (this.expressionContainsNestedVariables(expression))
        {
            // Same stack walk as in findReplaceableItems, except that each resolved value is
            // pushed back as characters, so an enclosing item's name includes it. With b set to 1,
            // ${a${b}} resolves ${b} to 1 and then looks up a1.
            Stack<Character> resolutionStack = new Stack<Character>();
            ArrayList<String> unresolvedVariables = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            // Counts the placeholder tokens issued so far; it is also the index of the next entry
            // in unresolvedVariables.
            int unresolvedVariablePosition = 0;

            for (int i = 0; i < expression.length(); i++) {
                Character currentChar = expression.charAt(i);

                if (currentChar == '}') {
                    sb.setLength(0);
                    // resolve variable
                    while (resolutionStack.size() > 0 && resolutionStack.peek().compareTo(Character.valueOf('{')) != 0) {
                        sb.append(resolutionStack.pop());
                    }

                    boolean openingBraceFound = false;
                    if (resolutionStack.size() > 0 && resolutionStack.peek().compareTo(Character.valueOf('{')) == 0){
                        resolutionStack.pop(); // '{'
                        openingBraceFound = true;
                    }

                    if (resolutionStack.size() > 0 && resolutionStack.peek().compareTo(Character.valueOf('$')) == 0){
                        resolutionStack.pop(); // '$'

                        sb.reverse();

                        String replacementValue = replaceItemValue(sb.toString(), dataPool, autoEscapeValues, sqlEscapeValues, doubleQuoteEscaping);

                        // The token contains no braces, so later '}' characters cannot re-parse
                        // the unresolved text.
                        if (replacementValue == null){
                            // keep a placeholder token so the unresolved variable can be restored afterwards
                            replacementValue = String.format("^^(%d)^^", unresolvedVariablePosition);
                            String unresolvedVariableValue = String.format("${%s}", sb.toString());
                            unresolvedVariables.add(unresolvedVariablePosition, unresolvedVariableValue);
                            unresolvedVariablePosition++;
                        }

                        if (replacementValue != null){
                            // push it into the resolution stack
                            for(int k=0; k < replacementValue.length(); k++){
                                resolutionStack.push(replacementValue.charAt(k));
                            }
                        }
                    }else{
                        // keep literal braces and attributes as they are, restored afterwards
                        sb.reverse();
                        // With no '{' on the stack the '}' was unmatched, so it is restored after
                        // the text. Any '@' before the brace stays on the stack, so @{x} survives
                        // as @ plus a token and comes back as @{x}; attributes are never resolved
                        // in this branch.
                        String literalValue = openingBraceFound ? String.format("{%s}", sb.toString()) : sb.toString() + "}";
                        String placeholder = String.format("^^(%d)^^", unresolvedVariablePosition);
                        unresolvedVariables.add(unresolvedVariablePosition, literalValue);
                        unresolvedVariablePosition++;
                        for(int k=0; k < placeholder.length(); k++){
                            resolutionStack.push(placeholder.charAt(k));
                        }
                    }
                }else{
                    resolutionStack.push(currentChar);
                }
            }

            sb.setLength(0);

            // Draining the stack yields the string reversed; it is reversed back below.
            while (resolutionStack.size() > 0){
                sb.append(resolutionStack.pop());
            }

            sb.reverse();
            result = sb.toString();

            // Tokens are restored from the highest number down, because a later text can contain
            // an earlier token. Example: when nothing resolves, ${a${b}} stores ${b} as token 0
            // and ${a^^(0)^^} as token 1; restoring 1 and then 0 gives back ${a${b}}.
            while (unresolvedVariablePosition > 0){
                unresolvedVariablePosition--;
                String replacementToken = String.format("^^(%d)^^", unresolvedVariablePosition);
                result = result.replace(replacementToken, unresolvedVariables.get(unresolvedVariablePosition));
            }

        }else{
            // Without nesting, each body is looked up and every occurrence of it replaced;
            // String.replace handles duplicates in one call.
            String[] variables = StringUtils.substringsBetween(expression, "${", "}");
            String[] xmlAttributes = StringUtils.substringsBetween(expression, "@{", "}");

            if (variables != null) {

                for (String variable : variables) {
                    String replacementValue = replaceItemValue(variable, dataPool, autoEscapeValues, sqlEscapeValues, doubleQuoteEscaping);

                    if (replacementValue != null){
                        expression = expression.replace(String.format("${%s}", variable), replacementValue);
                    }
                }
            }

            if (xmlAttributes != null) {
                for (String attribute : xmlAttributes) {

                    String replacementValue = replaceItemValue(attribute, dataPool, autoEscapeValues, sqlEscapeValues, doubleQuoteEscaping);

                    if (replacementValue != null){
                        expression = expression.replace(String.format("@{%s}", attribute), replacementValue);
                    }
                }
            }

            result = expression;
        }

        return result;
    }

    /**
     * Looks up one name as findReplacementValue does, but treats every result other than
     * NameSpaceNotFound and VariableNameNotFound as found. Values from dataPool are escaped
     * according to the flags, while ENV values are returned unescaped. Returns null when nothing
     * is to be substituted.
     */
    private String replaceItemValue(String variableName, DataPool dataPool, boolean autoEscapeValues, boolean sqlEscapeValues,boolean doubleQuoteEscaping){

        String result  = null;
        if (StringUtils.startsWith(variableName, "cgo.")) {
            // cgo. prefixed variables are left unresolved here
        }
        else if (StringUtils.equals(variableName, "ENV:dateNow")) {
            result = SystemDateTime.getCurrentTimestamp();
        }
        else if (StringUtils.startsWith(variableName, "ENV:calendarDate_")){
            String calcDay = StringUtils.substring(variableName, 17, 21);
            DataPool.VariableLookUpSet selectedCalendarDateVariable = VariablesPool.getInstance().getGlobalVariable("ENV", "calendarDate",SystemDateTime.getCurrentTimestamp());
            result = SystemDateTime.modifyTimeOnTimestamp(selectedCalendarDateVariable.getValueNoNull(), calcDay);
        }
        else{

            DataPool.VariableLookUpSet varResult;
            String replaceValue;
            String[] subVariableName = StringUtils.split(variableName, ':');
            if (subVariableName.length == 2){
                varResult  = dataPool.getVariableValue(subVariableName[0], subVariableName[1], "");
            }
            else{
                varResult  = dataPool.getVariableValue("", subVariableName[0], "");
            }

            DataPool.VariableLookUpSet.VariableLookUpResult lookUpResult = varResult.getResult();
            if ( lookUpResult != DataPool.VariableLookUpSet.VariableLookUpResult.NameSpaceNotFound &&
                    lookUpResult != DataPool.VariableLookUpSet.VariableLookUpResult.VariableNameNotFound) {
                replaceValue = varResult.getValueNoNull();
                if (replaceValue != null){

                    // SQL escaping takes precedence: when it is set, the auto-escape block below
                    // is skipped.
                    if (sqlEscapeValues){
                        replaceValue = DatabaseUtils.sqlEscapeString(replaceValue);
                    }

                    if (autoEscapeValues && !sqlEscapeValues){
                        // A value without a URL is quoted only if it contains one of the listed
                        // characters. The double-quote set lacks '.', so 3.5 stays bare for
                        // actions but becomes '3.5' under single-quote auto-escaping, while 42
                        // stays bare in both cases.
                        if (!StringUtils.contains(replaceValue, "http://") &&
                                !StringUtils.contains(replaceValue, "https://")){

                            if (doubleQuoteEscaping && StringUtils.containsAny(replaceValue,"`~!@#$%^&*()_+-={}[]|\\;:'\",/?>< ")) {
                                replaceValue = String.format("\"%s\"", replaceValue);
                            }
                            else if (!doubleQuoteEscaping && StringUtils.containsAny(replaceValue,"`~!@#$%^&*()_+-={}[]|\\;:'\",./?>< ")) {
                                replaceValue = DatabaseUtils.sqlEscapeString(replaceValue);
                            }
                        }
                        else {
                            if (doubleQuoteEscaping) {
                                replaceValue = String.format("\"%s\"", replaceValue);
                            } else {
                                replaceValue = DatabaseUtils.sqlEscapeString(replaceValue);
                            }
                        }
                    }

                    result = replaceValue;
                }
            }
        }

        return result;
    }

    /**
     * True when some text between a '{' and the next '}' contains ${ or @{, meaning a brace pair
     * encloses another placeholder. For ${a${b}} the first such text is a${b, so the result is
     * true; ${a} alone gives a, so the result is false.
     */
    private boolean expressionContainsNestedVariables(String expression){
        boolean result = false;
        String[] variables = StringUtils.substringsBetween(expression, "{", "}");
        if (variables != null)
        {
            for (String variable : variables)
            {
                if (StringUtils.contains(variable, _variablesPrefix) || StringUtils.contains(variable, _xmlAttributesPrefix))
                {
                    return true;
                }
            }
        }
        return result;
    }
}
