// Stand-in for the platform's DatabaseConfig (not available): no settings are read; connection details come from the data source properties.
package net.corda.nodeapi.internal.persistence

class DatabaseConfig
