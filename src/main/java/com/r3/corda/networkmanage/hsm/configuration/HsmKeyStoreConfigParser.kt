/*
 * Builds an HsmKeyStoreConfig from a Typesafe Config that gives either separate host and port keys
 * or a single device string. A device string is split into host and port, which are written back
 * into the config, and then the users list is read.
 */
package com.r3.corda.networkmanage.hsm.configuration

import com.r3.cordacrossports.ConfigParser
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import com.typesafe.config.ConfigValueFactory
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy

class HsmKeyStoreConfigParser : ConfigParser<HsmKeyStoreConfig> {

    override fun parse(config: Config): HsmKeyStoreConfig {
        val isDeviceSpecified = config.hasPath("device")
        val isHostAndPortSpecified = config.hasPath("host") && config.hasPath("port")
        require(isDeviceSpecified || isHostAndPortSpecified) {
            "At least `device` or both `host` and `port` need to be specified."
        }
        // When host and port are both present they are used and any device value is ignored. For
        // example, device "1500@hsm1" becomes port "1500" and host "hsm1", and getInt later reads
        // that port string.
        val finalConfig = if (!isHostAndPortSpecified) {
            val device = config.getString("device")
            // The device is given in the form "port@host"
            device.split("@").let { (port, host) ->
                config.withValue("host", ConfigValueFactory.fromAnyRef(host))
                        .withValue("port", ConfigValueFactory.fromAnyRef(port))
            }
        } else {
            config
        }
        return finalConfig.run {
            HsmKeyStoreConfig(
                    getString("host"),
                    getInt("port"),
                    getObjectList("users").map { configObject ->
                        configObject.toConfig().parseAs<Authentication>(onUnknownKeys = UnknownConfigKeysPolicy.IGNORE::handle)
                    }
            )
        }
    }
}
