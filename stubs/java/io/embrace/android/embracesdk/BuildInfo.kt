// Stand-in for the Embrace SDK's build information, which EssentialServiceModuleFactory passes on.
package io.embrace.android.embracesdk

class BuildInfo
