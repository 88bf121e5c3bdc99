package il.lansafen.kesher

import android.app.admin.DeviceAdminReceiver

// Device-admin component.
class KesherDeviceAdmin : DeviceAdminReceiver()
