// Stand-ins for the Embrace SDK's injection modules that EssentialServiceModuleFactory takes and
// builds; each one only holds what it is given.
package io.embrace.android.embracesdk.injection

import io.embrace.android.embracesdk.BuildInfo
import io.embrace.android.embracesdk.worker.WorkerThreadModule

class CoreModule

class SystemServiceModule

class EssentialServiceModuleImpl(
    val coreModule: CoreModule,
    val systemServiceModule: SystemServiceModule,
    val workerThreadModule: WorkerThreadModule,
    val buildInfo: BuildInfo,
    val customAppId: String?,
    val enableIntegrationTesting: Boolean,
    val configServiceProvider: () -> Any?,
)
