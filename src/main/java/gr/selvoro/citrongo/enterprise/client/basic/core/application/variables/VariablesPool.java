package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide store of string variables keyed by scope, then namespace, then name. Methods that
 * add, load, save or clear take _variablesLock.
 */
public class VariablesPool implements DataPool
{
    /**
     * Guards _scopedVariables on every path that adds, loads, saves or clears.
     */
    private Object  _variablesLock = new Object();
    /**
     * Created eagerly when the class is initialised, so getInstance never returns null and needs
     * no locking.
     */
    private static VariablesPool _instance = new VariablesPool();

    private VariablesPool()
    {
    }

    @SuppressWarnings("WeakerAccess")
    public static VariablesPool getInstance()
    {
        return _instance;
    }

    /**
     * Hash map which holds symbol tables for each scope
     * Global variables are held under the "global" scope.
     */
    HashMap<String, SymbolsTable> _scopedVariables = new HashMap<>();

    /**
     * Adds a new variable to the global scope
     * @param namespace  - The namespace variable to be added
     * @param variableName - The variable name to be added
     * @param value - The value to be stored in the specific variable
     */
    public void addGlobalVariable(String namespace, String variableName, String value)
    {
        // Global variables are ordinary scoped entries under the scope key "global". Adding the
        // same namespace and name again replaces the value.
        addScopedVariable("global", namespace, variableName, value);
    }

    /**
     * Gets global variable
     * @param variableName - The variable name
     * @param defaultValue - If the variable cannot be resolved the method returns the default value.
     * @return - It returns the default value if the variable cannot be resolved else the value.
     */
    public VariableLookUpSet getGlobalVariable(String namespace, String variableName, String defaultValue)
    {
        return getScopedVariable("global", namespace, variableName, defaultValue);
    }

    /**
     * Gets global variable
     * @return HashMap of variable names with values retrieved by namespace specified
     */
    public HashMap<String, String> getAllGlobalVariableWithValues(String namespace)
    {
        synchronized (_variablesLock)
        {
            // If no global scope exists yet, the result is an empty map rather than null.
            if (!_scopedVariables.containsKey("global"))
            {
                return new HashMap<>();
            }
            return _scopedVariables.get("global").getVariablesWithValuesInNameSpace(namespace);
        }
    }

    /**
     * Adds a new variable to the specific scope
     * @param scope - The scope of the variable
     * @param namespace  - The namespace variable to be added
     * @param variableName - The variable name to be added
     * @param value - The value to be stored in the specific variable
     */
    public void addLocalVariable(String scope, String namespace, String variableName, String value)
    {
        addScopedVariable(scope, namespace, variableName, value);
    }

    /**
     * Gets local variable
     * @param variableName - The variable name
     * @param defaultValue - If the variable cannot be resolved the method returns the default value.
     * @return - It returns the default value if the variable cannot be resolved else the value.
     */
    public VariableLookUpSet getLocalVariable(String scope, String namespace, String variableName, String defaultValue)
    {
        return getScopedVariable(scope, namespace, variableName, defaultValue);
    }

    /**
     * Saves the LTIDs from the global scope to the database
     * Namespace used to retrieve from is "_webservicesdata"
     *
     * @param dbStorage The database helper which holds the table that the variables will be stored
     * @return always false
     */
    public boolean saveLTIDsToDatabase(DBStorage dbStorage)
    {
        // Runs under the same lock as adds, so the global scope cannot be added to while its names
        // are read and written.
        synchronized (_variablesLock)
        {
            if (_scopedVariables.containsKey("global"))
            {
                String scope = "global";
                // Only this namespace of the global scope is written. If the global scope is
                // missing, nothing is written. If only the namespace is missing, an empty batch
                // goes to insert.
                String namespace = "_webservicesdata";

                SymbolsTable variables = _scopedVariables.get(scope);
                Set<String> variablesInNameSpace = variables.getVariablesInNameSpace(namespace);

                saveNamespaceVariablesInDatabase(dbStorage, scope, namespace, variablesInNameSpace);
                return false;
            }
        }
        return false;
    }

    /**
     * Saves the variables inside the symbol table to the database specified by the databaseHelper
     * @param dbStorage The database helper which holds the table that the variables will be stored
     * @return always false
     */
    public boolean saveVariablesToDatabase(DBStorage dbStorage)
    {
        synchronized (_variablesLock)
        {
            // Every scope is written, one batch per namespace, except the temporary namespaces
            // skipped in saveScopedVariablesToDatabase.
            for (Map.Entry<String, SymbolsTable> keyValuePair : _scopedVariables.entrySet())
            {
                String scope = keyValuePair.getKey();
                SymbolsTable variables = keyValuePair.getValue();

                saveScopedVariablesToDatabase(dbStorage, scope, variables);
            }
        }
        return false;
    }

    private void saveScopedVariablesToDatabase(DBStorage dbStorage, String scope, SymbolsTable variables)
    {
        Set<String> namespaces = variables.getNameSpaces();
        for (String namespace : namespaces)
        {
            // The match ignores case, so "udv" and "UDV" are both skipped.
            if (namespace.equalsIgnoreCase("_TEMPORARY_")
                    || namespace.equalsIgnoreCase("udv")
                    || namespace.equalsIgnoreCase("_WEB_TEMPORARY_"))
            {
                // Temporary variables must not be saved
                continue;
            }

            Set<String> variablesInNameSpace = variables.getVariablesInNameSpace(namespace);

            saveNamespaceVariablesInDatabase(dbStorage, scope, namespace, variablesInNameSpace);
        }
    }

    /**
     * Builds one row per variable and passes them all to dbStorage in a single insert. The caller
     * must hold _variablesLock, and the scope must exist in _scopedVariables because it is looked
     * up again here.
     */
    private void saveNamespaceVariablesInDatabase(DBStorage dbStorage, String scope, String namespace, Set<String> variablesInNameSpace)
    {
        ArrayList<DBStorage.BatchInsertDataContainer> insertItems = new ArrayList<>();
        for (String variableName : variablesInNameSpace)
        {
            // The names come from this same namespace, so this lookup resolves. The empty default
            // applies only if a name has vanished in between.
            String variableValue = _scopedVariables.get(scope).getVariable(namespace, variableName, "") .getValueNoNull();

            ContentValues rowData = new ContentValues();

            rowData.put("_scope", scope);
            rowData.put("_namespace", namespace);
            rowData.put("_name", variableName);
            rowData.put("_value", variableValue);

            insertItems.add(new DBStorage.BatchInsertDataContainer(dbStorage.VariablesTable.getName(), rowData));

        }
        dbStorage.insert(insertItems);
        insertItems.clear();
    }

    /**
     * Loads the variables stored in the database back into the symbols table
     * @param dbStorage The database helper which holds the table that the variables will be stored
     */
    public void loadVariablesFromDatabase(DBStorage dbStorage)
    {
        synchronized (_variablesLock)
        {
            // Rows go through addScopedVariable, so a row with the same scope, namespace and name
            // as an existing entry overwrites it. Among duplicate rows, the later one in the list
            // wins.
            List<ContentValues> variablesFromDb = dbStorage.selectAll(dbStorage.VariablesTable);
            for (ContentValues variable : variablesFromDb)
            {
                String scope = variable.getAsString("_scope");
                String namespace = variable.getAsString("_namespace");
                String variableName = variable.getAsString("_name");
                String value = variable.getAsString("_value");

                // addScopedVariable takes _variablesLock again. Java monitors are reentrant, so
                // this thread does not block itself.
                addScopedVariable(scope, namespace, variableName, value);
            }
        }
    }

    private void addScopedVariable(String scope, String namespace, String variableName, String value)
    {
        synchronized (_variablesLock)
        {
            // A scope's table is created on first use. Namespaces inside it are created the same
            // way by SymbolsTable.addVariable.
            if (!_scopedVariables.containsKey(scope))
            {
                SymbolsTable scopedSymbolTable = new SymbolsTable();
                scopedSymbolTable.addVariable(namespace, variableName, value);
                _scopedVariables.put(scope, scopedSymbolTable);
            } else
            {
                _scopedVariables.get(scope).addVariable(namespace, variableName, value);
            }
        }
    }

    /**
     * The result status tells the caller why the default came back: ScopeNotFound here,
     * NameSpaceNotFound or VariableNameNotFound further down, and Resolved when the name was
     * found.
     */
    private VariableLookUpSet getScopedVariable(String scope, String namespace, String variableName, String defaultValue)
    {
        synchronized (_variablesLock)
        {
            if (_scopedVariables.containsKey(scope))
            {
                return  _scopedVariables.get(scope).getVariable(namespace, variableName, defaultValue);
            } else
            {
                return new VariableLookUpSet(defaultValue, VariableLookUpSet.VariableLookUpResult.ScopeNotFound);
            }
        }
    }

    @Override
    public VariableLookUpSet getVariableValue(String namespace, String variableName, String defaultValue)
    {
        // As a DataPool, only the global scope is exposed.
        return getGlobalVariable(namespace, variableName, defaultValue);
    }

    /**
     * Clears the contents of this data pool
     */
    public void clear()
    {
        synchronized (_variablesLock)
        {
            // Each namespace map is emptied before the scope map is dropped. Maps already handed
            // out by getAllGlobalVariableWithValues therefore become empty too.
            for (SymbolsTable symbolTable : _scopedVariables.values())
            {
                symbolTable.clear();
            }
            _scopedVariables.clear();
        }
    }

    /**
     * The class holding the symbol table
     */
    private class SymbolsTable
    {
        /**
         * Maps a namespace name to its variables. A namespace exists only once a variable has been
         * added to it.
         */
        private HashMap<String, Symbols> _namespaces = new HashMap<>();

        /**
         * Adds a new variable to the specific namespace
         * @param namespace   - The namespace variable to be added
         * @param variableName  - The variable name to be added
         * @param value - The value to be stored in the specific variable
         */
        public void addVariable(String namespace, String variableName, String value)
        {
            if (!_namespaces.containsKey(namespace))
            {
                Symbols symbolTable = new Symbols();
                symbolTable.addVariable(variableName, value);
                _namespaces.put(namespace, symbolTable);
            }
            else
            {
                _namespaces.get(namespace).addVariable(variableName, value);
            }
        }

        public VariableLookUpSet getVariable(String namespace, String variableName, String defaultValue)
        {
            if (_namespaces.containsKey(namespace))
            {
               return _namespaces.get(namespace).getVariable(variableName, defaultValue);
            }
            else
            {
                return new VariableLookUpSet(defaultValue, VariableLookUpSet.VariableLookUpResult.NameSpaceNotFound);
            }
        }

        public Set<String> getNameSpaces()
        {
            // An empty table yields a new empty set instead of the key set.
            return _namespaces.isEmpty()
                    ? new HashSet<String>()
                    :_namespaces.keySet();
        }

        public Set<String> getVariablesInNameSpace(String namespace)
        {
            return _namespaces.containsKey(namespace)
                    ? _namespaces.get(namespace).getVariables()
                    : new HashSet<String>();
        }

        /**
         * Gets variables with values from given namespace
         * @param namespace - namespace used to search for
         * @return HashMap of variables to values mapping
         */
        public HashMap<String, String> getVariablesWithValuesInNameSpace(String namespace)
        {
            return _namespaces.containsKey(namespace)
                    ? _namespaces.get(namespace).getVariablesWithValues()
                    : new HashMap<String, String>();
        }

        /**
         * Clears the contents of this symbols table
         */
        public void clear()
        {
            for (Symbols symbol : _namespaces.values())
            {
                symbol.clear();
            }
            _namespaces.clear();
        }

        /**
         * The class holding the symbols per namespace
         */
        private class Symbols
        {
            /** The hash map containing symbol variables */
            private HashMap<String, String> _symbols = new HashMap<>();

            /**
             * Adds a new variable to this namespace
             * @param variableName  - The variable name to be added
             * @param value - The value to be stored in the specific variable
             */
            public void addVariable( String variableName, String value)
            {
                _symbols.put(variableName, value);
            }

            public VariableLookUpSet getVariable(String variableName, String defaultValue)
            {
                // This uses containsKey rather than a null check on get. A name stored with a null
                // value still counts as Resolved and returns null instead of the default.
                if (_symbols.containsKey(variableName))
                {
                    return new VariableLookUpSet(_symbols.get(variableName), VariableLookUpSet.VariableLookUpResult.Resolved);
                }
                return new VariableLookUpSet(defaultValue, VariableLookUpSet.VariableLookUpResult.VariableNameNotFound);
            }

            public Set<String> getVariables()
            {
                return _symbols.isEmpty()
                        ? new HashSet<String>()
                        : _symbols.keySet();
            }

            /**
             * Gets variables and values contained in this namespace
             * @return HashMap of variables and values
             */
            public HashMap<String, String> getVariablesWithValues()
            {
                return _symbols;
            }

            /**
             * Clears the contents of this namespace
             */
            public void clear()
            {
                _symbols.clear();
            }
        }
    }
}
