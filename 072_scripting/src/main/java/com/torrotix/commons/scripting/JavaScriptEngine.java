/*
 * Adapts a JSR-223 script engine to BSF's engine interface: eval and call forward to it, and BSF
 * bean declarations become engine-scope variables, so scripts see them as globals. Script errors
 * surface as BSFExceptions with reason REASON_EXECUTION_ERROR.
 */
package com.torrotix.commons.scripting;

import java.util.Vector;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.bsf.BSFDeclaredBean;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.bsf.util.BSFEngineImpl;

/**
 * BSF engine for JavaScript on the JSR-223 engine "nashorn"; declared beans are script globals.
 */
public class JavaScriptEngine extends BSFEngineImpl {

    /**
     * Each instance has its own script engine, so globals one script sets stay visible to later
     * scripts on the same instance.
     */
    private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");

    @Override
    @SuppressWarnings("rawtypes")
    public void initialize(BSFManager mgr, String lang, Vector declaredBeans) throws BSFException {
        super.initialize(mgr, lang, declaredBeans);
        for (Object bean : declaredBeans) {
            declareBean((BSFDeclaredBean) bean);
        }
    }

    public Object eval(String source, int lineNo, int columnNo, Object script) throws BSFException {
        try {
            return engine.eval(script.toString());
        }
        catch (javax.script.ScriptException e) {
            throw new BSFException(BSFException.REASON_EXECUTION_ERROR, e.getMessage(), e);
        }
    }

    public Object call(Object object, String method, Object[] args) throws BSFException {
        try {
            Invocable invocable = (Invocable) engine;
            // A null object calls a global function by name; otherwise the method is invoked on
            // that script object.
            return object == null ? invocable.invokeFunction(method, args) : invocable.invokeMethod(object, method, args);
        }
        catch (Exception e) {
            throw new BSFException(BSFException.REASON_EXECUTION_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void declareBean(BSFDeclaredBean bean) {
        engine.put(bean.name, bean.bean);
    }

    @Override
    public void undeclareBean(BSFDeclaredBean bean) {
        // engine.put wrote the bean into the engine scope, so it is removed from that scope.
        engine.getBindings(ScriptContext.ENGINE_SCOPE).remove(bean.name);
    }
}
