package com.velvidex.frog.frog_plugin

import com.dalvenix.core.service.IServiceRegister
import com.dalvenix.core.service.ServiceLoader

/**
 * The services that the frog plugin brings to the service center: it has none of its own.
 */
class ServiceRegister : IServiceRegister {
    override fun registerServices(loader: ServiceLoader) {
    }
}
