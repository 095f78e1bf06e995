/*
 * Reads a compiled class file from the directory held in the static BinDir and pairs its bytes
 * with the already loaded Class into a ClassDefinition for redefinition. BinDir must be set before
 * any instance is built, or the constructor throws. The file is looked up first by simple name
 * directly in that directory, then along the package path. Read or class lookup failures are
 * printed and leave the definition null.
 */
package com.lanrovex.dj.inst;

import java.io.File;
import java.io.FileInputStream;
import java.lang.instrument.ClassDefinition;

/**
 * @Description 封装ClassDefinition，用于加载本地的Class文件
 */
public class ClazzDefinition {

    /**
     * One directory shared by every instance.
     */
    public static String BinDir;

    /**
     * ClassDefinition是包含class文件bytecode的一个类结构
     */
    private ClassDefinition definition;

    public ClazzDefinition(String className) {
        parse(className);
    }

    /**
     * 从加载的字节数组实例化ClassDefinition
     *
     * @param className 全类名
     * @return void
     */
    private void parse(String className) {
        // 必须先指定Class文件所在的目录
        if (BinDir == null) {
            throw new RuntimeException("未指定要加载的Class文件所在的目录");
        }
        String[] items = className.split("\\.");
        String dir = BinDir;
        if (BinDir.endsWith("/") || BinDir.endsWith("\\")) {
            // Drops one trailing separator so the joins below do not double it.
            dir = BinDir.substring(0, BinDir.length() - 1);
        }
        // 首先取简单类名加载
        String file = dir + "/" + items[items.length - 1] + ".class";
        File f = new File(file);
        if (!f.exists()) {
            // 如果发现文件不存在，则拼接全类名COM/XYZ/xxx重新加载
            for (String item : items) {
                dir = dir + "/" + item;
            }
            file = dir + ".class";
        }

        byte[] bytes = null;
        try {
            FileInputStream io = new FileInputStream(file);
            bytes = new byte[io.available()];
            io.read(bytes);
            io.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bytes != null) {
            try {
                // Class.forName resolves and may initialize the class through this class's loader,
                // so the class must be visible there.
                definition = new ClassDefinition(Class.forName(className), bytes);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file could not be read or the class was not found.
     */
    public ClassDefinition getDefinition() {
        return definition;
    }

}
