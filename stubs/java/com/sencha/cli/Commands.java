package com.sencha.cli;

import com.sencha.cli.annotations.Configures;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

/** Stand-in for Sencha Cmd's command category, and its launcher (main): it does the
 * host's part and no more. `sencha <category> <command> <args...>` makes the category
 * that addCommand registered, the command from its factory (list-apps: createListApps()),
 * sets the positional args through the setters in the order of execute()'s @Configures
 * names, and calls execute() with the getters' values.
 */
public class Commands {

    private String _name;
    private Map<String, Class<?>> _categories = new LinkedHashMap<String, Class<?>>();

    public Commands() {
    }

    public Commands(String name) {
        _name = name;
    }

    public String getCommandName(boolean qualified) {
        return _name;
    }

    public void addCommand(String name, Class<?> category) {
        _categories.put(name, category);
    }

    public static void main(String[] args) {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showLogName", "false");
        System.setProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
        Commands root = new Commands("sencha");
        for (CommandProvider provider : ServiceLoader.load(CommandProvider.class)) {
            provider.extendCommands(root);
        }
        int code = 0;
        try {
            root.run(args);
        }
        catch (ExState e) {
            SenchaLogManager.getLogger().error(e.getMessage());
            code = 1;
        }
        System.exit(code);
    }

    public void run(String[] args) {
        Class<?> category = args.length > 1 ? _categories.get(args[0]) : null;
        if (category == null) {
            throw new ExState("Usage: " + _name + " <category> <command> <args...>; categories: " + _categories.keySet());
        }
        try {
            StringBuilder factory = new StringBuilder("create");
            for (String part : args[1].split("-")) {
                factory.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            Object command = category.getMethod(factory.toString()).invoke(category.newInstance());
            Method execute = null;
            for (Method m : command.getClass().getMethods()) {
                if (m.getName().equals("execute")) {
                    execute = m;
                }
            }
            Annotation[][] annotations = execute.getParameterAnnotations();
            Object[] values = new Object[annotations.length];
            for (int i = 0; i < annotations.length; i++) {
                String name = ((Configures) annotations[i][0]).value();
                String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                if (i + 2 < args.length) {
                    accessible(command.getClass().getMethod("set" + property, String.class)).invoke(command, args[i + 2]);
                }
                values[i] = accessible(command.getClass().getMethod("get" + property)).invoke(command);
            }
            accessible(execute).invoke(command, values);
        }
        catch (NoSuchMethodException e) {
            throw new ExState("Unknown command: " + args[0] + " " + args[1]);
        }
        catch (InvocationTargetException e) {
            if (e.getCause() instanceof ExState) {
                throw (ExState) e.getCause();
            }
            throw new ExState(e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new ExState(e);
        }
    }

    private static Method accessible(Method method) {
        method.setAccessible(true);
        return method;
    }
}
