/*
 * Runs as a short-lived activity that opens either a file picker or the floating window, using
 * settings it reads from CallbackUtils. When baseUrl is "local", it asks for a Word, text or PDF
 * file and passes the chosen URI string to CallbackUtils.doCallback. Otherwise, on API 23+ it
 * sends the user to the overlay permission screen if that permission is missing. It then starts
 * FloatingWindowService if that service is not already running. The activity finishes after every
 * result and after the service start.
 */
package uts.sdk.modules.customizeUtsapi

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

class MainActivity : Activity() {

	private val PICK_FILE_REQUEST = 1001 // 定义请求码

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
		var baseUrl = CallbackUtils.getDataByKey("baseUrl") as String
		if(baseUrl == "local"){
			openFileChooser()
		}else{
			// 检查是否需要请求权限
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					// 引导用户到系统设置页面开启悬浮窗权限
					val intent = Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:$packageName")
					)
					// onActivityResult tells this request (code 1) apart from the picker's
					// PICK_FILE_REQUEST (1001).
					startActivityForResult(intent, 1)
				} else {
					startFloatWindowService()
				}
			} else {
				// 旧版本直接启动服务
				startFloatWindowService()
			}
		}

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user returns without granting the overlay permission, no service starts, but the
        // activity still finishes.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    startFloatWindowService()
                }
            }
        }
		// A cancelled picker or a missing URI produces no callback at all.
		if (requestCode == PICK_FILE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
		    val uri: Uri? = data.data
		    // 在这里处理返回的文件 URI
		    if (uri != null) {
		        // 处理选择的文件
		        CallbackUtils.doCallback(uri.toString())
		    }
		}
        finish()
    }

    private fun startFloatWindowService() {
        val serviceIntent = Intent(this, FloatingWindowService::class.java)
        // 检查服务是否已经在运行
        if (!ServiceUtils.isServiceRunning(this, FloatingWindowService::class.java)) {
            startService(serviceIntent)
        }
		// When isBack is true, the whole task moves to the background before the activity
		// finishes.
		if(CallbackUtils.getDataByKey("isBack") as Boolean){
			moveTaskToBack(true)  
		}
        finish()
    }

	

	 fun openFileChooser() {
	    // 创建隐式 Intent
	    val intent = Intent(Intent.ACTION_GET_CONTENT)
	    intent.setType("*/*")
	    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "text/plain", "application/pdf"))
	    intent.addCategory(Intent.CATEGORY_OPENABLE)
	    
	    // 启动 Intent，等待结果
	    startActivityForResult(Intent.createChooser(intent, "选择文件"), PICK_FILE_REQUEST)
	}
}
