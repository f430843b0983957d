/*
 * Declares setup callbacks for test, debug, product and default environments, plus afterInit.
 */
package com.dalvenix.core.app;

public interface IConfigProvider {

    void afterInit();

    void initTest();

    void initDebug();

    void initProduct();

    void initDefault();

}
