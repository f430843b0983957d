package com.dalvenix.core.service;

/**
 * Registers an app's services with the {@link ServiceCenter}.
 */
public interface IServiceRegister {
    void registerServices(ServiceLoader loader);
}
