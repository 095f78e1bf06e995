/*
 * Agent entry class that keeps the Instrumentation handed over by the JVM in a static singleton
 * and uses it to replace bytecode of classes already loaded. agentmain runs when AgentServer loads
 * the jar and creates the instance, so getInstance returns null until then. The reloadClass
 * overloads redefine classes one at a time, either from ClazzDefinition wrappers or from raw
 * ClassDefinition objects. retransformClasses instead passes all the given classes to the
 * Instrumentation in a single call.
 */
package com.lanrovex.dj.inst;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description 重新加载类
 *
 */

public class ClazzReloader {

    private static Log log = LogFactory.getLog(ClazzReloader.class);

    /**
     * Set only by the first constructor call; the Instrumentation is reachable only through this
     * object.
     */
    private static ClazzReloader instance;

    private Instrumentation inst;

    /**
     * Only the object that becomes the instance stores inst; any later object keeps a null inst
     * and is not kept anywhere.
     */
    private ClazzReloader(Instrumentation inst) {
        if (instance == null) {
            synchronized (ClazzReloader.class) {
                if (instance == null) {
                    instance = this;
                    this.inst = inst;
                }
            }
        }
    }

    /**
     * Called by the JVM when AgentServer loads this jar; the manifest's Agent-Class names this class.
     */
    public static void agentmain(String agentArgs, Instrumentation inst) {
        // The new object registers itself in the constructor, so the result need not be kept here.
        new ClazzReloader(inst);
    }

    public static ClazzReloader getInstance() {
        return instance;
    }

    /**
     * 加载类，这里直接加载class文件
     *
     * @param clazzDefinitions
     * @throws ClassNotFoundException
     * @throws UnmodifiableClassException
     * @return void
     */
    public void reloadClass(ClazzDefinition... clazzDefinitions) throws ClassNotFoundException, UnmodifiableClassException {
        if (clazzDefinitions != null) {
            for (ClazzDefinition definition : clazzDefinitions) {
                // One redefinition per class, so an exception stops the loop with earlier classes
                // already replaced; a null definition from a failed ClazzDefinition parse is
                // passed through here as well.
                inst.redefineClasses(definition.getDefinition());
                log.info("加载成功----------------------------" + definition.getDefinition().getDefinitionClass().getName());
            }
        }
    }

    /**
     * 加载定义的类
     *
     * @param classDefinitions class定义
     * @throws ClassNotFoundException
     * @throws UnmodifiableClassException
     * @return void
     */
    public void reloadClass(ClassDefinition... classDefinitions) throws ClassNotFoundException, UnmodifiableClassException {
        if (classDefinitions != null) {
            for (ClassDefinition classDefinition : classDefinitions) {
                // Same one-at-a-time order as the overload above, without logging.
                inst.redefineClasses(classDefinition);
            }
        }
    }

    public void retransformClasses(ClazzDefinition... clazzDefinitions) throws UnmodifiableClassException {
        // 不允许增加或删除字段和方法， 不允许修改方法的签名和类的继承关系
        Class<?>[] clazzes = new Class<?>[clazzDefinitions.length];
        int i = 0;
        for (ClazzDefinition clazzDefinition : clazzDefinitions) {
            clazzes[i++] = clazzDefinition.getDefinition().getDefinitionClass();
        }
        // All classes are retransformed in one call with the Instrumentation obtained in
        // agentmain.
        inst.retransformClasses(clazzes);
    }

}
