// Stand-in for the Embrace SDK's worker thread module, which EssentialServiceModuleFactory passes on.
package io.embrace.android.embracesdk.worker

class WorkerThreadModule
