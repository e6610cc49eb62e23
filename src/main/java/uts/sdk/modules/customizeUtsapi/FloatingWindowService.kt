/*
 * Shows a draggable overlay window that hosts a web page and connects that page's script to native
 * window control and audio streaming. onStartCommand reads the screen metrics, builds a
 * FrameLayout holding a full-size WebView and an invisible Button, adds it as an overlay and
 * attaches the drag handler to the button. The page then calls messageBridge methods:
 * updatePosition places the button over the page's drag area and can shrink the window into a
 * docked mini window, while other calls load initial data, resize the window, start or stop audio,
 * or close. All sizes and limits live in shared fields, and calMaxXY must run after any size
 * change so the drag limits stay current.
 */
package uts.sdk.modules.customizeUtsapi

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import kotlin.math.abs

import org.json.JSONException
import org.json.JSONObject

class FloatingWindowService : Service() {
    private lateinit var windowManager: WindowManager
    private lateinit var floatingView: View

    /**
     * Screen and window sizes are in pixels; density converts the page's layout units, such as a
     * rect reported by updatePosition, into pixels.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var windowWidth = 0
    private var windowHeight = 0
    private var density = 0f
    /**
     * The drag anchor is captured on ACTION_DOWN, and isMoved separates a tap from a drag when the
     * finger is lifted.
     */
    private var initialX: Int = 0
    private var initialY: Int = 0
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f
    private var isMoved = false
    private var statusBarHeight = 0;
    /**
     * maxX and maxY are the largest top-left offsets that keep the window on screen, rewritten
     * only by calMaxXY.
     */
    private var maxY = 0;
    private var maxX = 0;

    /**
     * Full-size geometry is saved just before the window shrinks to mini, so that a tap on the
     * mini window can restore it.
     */
    private var maxWindowX = 0
    private var maxWindowY = 0
    private var maxWindowWidth = 0
    private var maxWindowHeight = 0

    private var isMini = false
    /**
     * Holds the settings JSON text: getInitData fills it, updatWindowPosition may replace it, and
     * colseWindow sends it back.
     */
    private lateinit var prompterSetting: String
    lateinit var webView: WebView
    private lateinit var overlayButton: Button

    /**
     * Example: a 1080x2340 screen in portrait with a 936 px window and a 63 px status bar gives
     * maxX = 0 and maxY = 2340 - 936 - 63 = 1341, so a full-width window can only move vertically.
     */
    private fun calMaxXY() {
        maxX = screenWidth - windowWidth
        maxY = screenHeight - windowHeight  - statusBarHeight
    }

    /**
     * Looks up the platform's own dimen resource and returns 0 when that resource id is not found.
     */
    private fun getStatusBarHeight(): Int {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * Uses the same lookup as getStatusBarHeight and also returns 0 when the dimen is absent.
     */
    private fun getNavBarHeight(): Int {
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager;
        // 状态栏高度
        statusBarHeight = getStatusBarHeight();
        screenWidth = resources.displayMetrics.widthPixels;
        screenHeight = resources.displayMetrics.heightPixels;
        density = resources.displayMetrics.density;
        // 根据屏幕方向设置初始窗口大小
        val orientation = this.resources.configuration.orientation
        windowWidth = screenWidth;
        // Only portrait and landscape set a height, so any other orientation value leaves
        // windowHeight at its previous value, which is 0 on a first start.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // Example: a screen 2340 px tall gives a portrait window (2340 * 0.4).toInt() =
                // 936 px tall.
                windowHeight = (screenHeight * 0.4).toInt()
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                windowHeight = (screenHeight * 0.75).toInt()
            }
          }
        calMaxXY();

        // 创建一个FrameLayout作为悬浮窗口的根布局
        val frameLayout = FrameLayout(this).apply {
            // TYPE_APPLICATION_OVERLAY needs the overlay permission. FLAG_NOT_FOCUSABLE keeps key
            // focus with the window behind it, and TRANSLUCENT lets the transparent backgrounds
            // show through.
            val params = WindowManager.LayoutParams(
              windowWidth,
              windowHeight,
              WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
              PixelFormat.TRANSLUCENT
            )
            // TOP or START makes x and y offsets from the top-left corner, and the 0..maxX and
            // 0..maxY clamping in the drag handler depends on that.
            params.gravity = Gravity.TOP or Gravity.START
            params.x = 0
            params.y = 0
            setLayoutParams(params)
            setBackgroundColor(Color.TRANSPARENT)
        }

        // 添加一个WebView到FrameLayout中
        this.webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Exposes the @JavascriptInterface methods of messageBridge to the page as
            // window.AndroidMessageBridge.
            addJavascriptInterface(messageBridge(), "AndroidMessageBridge");
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true;
            webViewClient = WebViewClient()
            // The cast throws unless the stored value is a non-null String, so the host must store
            // baseUrl before it starts the service.
            val baseUrl = CallbackUtils.getDataByKey("baseUrl") as String
            loadUrl("$baseUrl/index.html#prompter")
            setBackgroundColor(Color.TRANSPARENT)
        }
        frameLayout.addView(this.webView);


        // 添加一个透明按钮到FrameLayout中
        this.overlayButton = Button(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.INVISIBLE
        }
        frameLayout.addView(this.overlayButton)

        // Adds the window with the WindowManager.LayoutParams set on the frame, and the touch
        // handler later casts those same params back.
        windowManager.addView(frameLayout, frameLayout.getLayoutParams())
        this.floatingView = frameLayout;

        // Returning true consumes the gesture so the button keeps getting MOVE and UP events,
        // while other actions such as CANCEL return false.
        this.overlayButton.setOnTouchListener { _, event ->
            val params = this.floatingView.layoutParams as WindowManager.LayoutParams
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    this.isMoved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Deltas come from raw screen coordinates, so the window moving under the
                    // finger does not change them.
                    val dx = event.rawX - initialTouchX
                    val dy = event.rawY - initialTouchY
                    var newX = initialX + dx.toInt()
                    var newY = initialY + dy.toInt()
                    // The 10 px threshold treats small jitter as a tap. For example, a 6 px wobble
                    // still counts as a tap when the finger is lifted.
                    if (abs(dx) > 10 || abs(dy) > 10) {
                      isMoved =  true;
                    }

                    // 边界控制逻辑
                    newX = newX.coerceAtLeast(0).coerceAtMost(this.maxX) // 最小为0，最大为maxX
                    newY = newY.coerceAtLeast(0).coerceAtMost(this.maxY) // 最小为0，最大为maxY

                    params.x =  newX
                    params.y =  newY
                    windowManager.updateViewLayout(floatingView, params)
                }
                // A tap without movement on a mini window restores the saved full geometry. A drag
                // of a mini window instead snaps it to the nearer side.
                MotionEvent.ACTION_UP -> {
                    if (this.isMini && !this.isMoved) {
                        params.x = this.maxWindowX
                        params.y = this.maxWindowY
                        params.width = this.maxWindowWidth
                        params.height = this.maxWindowHeight
                        // The size fields are updated before calMaxXY so the drag limits match the
                        // restored full-size window.
                        this.windowWidth = params.width
                        this.windowHeight = params.height
                        this.isMini = false
                        calMaxXY()
                        windowManager.updateViewLayout(floatingView, params)
                        // Posting runs the script call on the view's thread after the layout
                        // update, and the page's onAppData receives toMax to switch back to its
                        // full layout.
                        floatingView.post {
                          webView.evaluateJavascript("javascript:onAppData({toMax:true})", object : ValueCallback<String> {
                            override fun onReceiveValue(value: String?) {
                              console.log("toMax-:"+value)
                            }
                          })
                        }
                    }
                    // Restoring has already cleared isMini by this point, so a restoring tap never
                    // snaps. Example: with a 1080 px screen, release at x = 400 snaps to 0, and
                    // release at 700 snaps to maxX.
                    if (this.isMini) {
                      if (params.x < this.screenWidth / 2) {
                        params.x = 0
                      } else {
                        params.x = this.maxX
                      }
                      windowManager.updateViewLayout(floatingView, params)
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }
        // A restart without an intent finds no host data, so the service asks not to be restarted once its
        // process dies.
        return START_NOT_STICKY
    }

    /**
     * Expects JSON with numeric left, top, width and height in page units plus a boolean isMini.
     * Each number is truncated before scaling, so left 10.7 at density 3 becomes 30 px. Malformed
     * JSON is only printed and changes nothing.
     */
    private fun updateOverlayButtonPosition(result: String) {
        try {
            val jsonObject = JSONObject(result)
            val left:Int = jsonObject.getDouble("left").toInt()
            val top:Int = jsonObject.getDouble("top").toInt()
            val width:Int = jsonObject.getDouble("width").toInt()
            val height:Int = jsonObject.getDouble("height").toInt()
            // isMini changes at once on the calling thread, before the posted block below reads
            // it.
            this.isMini = jsonObject.getBoolean("isMini")
            // 转换为像素
            val leftPixels = (left * density).toInt()
            val topPixels = (top * density).toInt()
            val widthPixels = (width * density).toInt()
            val heightPixels = (height * density).toInt()

            // 设置位置和大小
            val params = this.overlayButton.layoutParams as FrameLayout.LayoutParams
            params.leftMargin = leftPixels
            params.topMargin = topPixels
            params.width = widthPixels
            params.height = heightPixels
            // Bridge methods run off the main thread, so every view and window change is posted to
            // it.
            overlayButton.post {
              overlayButton.requestLayout() // 触发布局更新
              overlayButton.visibility = View.VISIBLE
              // Going mini saves the current geometry, then sizes the window to the reported rect
              // plus 20 units on each axis and docks it at the right edge, halfway down. Example:
              // a 48x48 rect at density 3 gives a 204 px square, and on a 1080x2340 screen x = 876
              // and y = 1170.
              if (this.isMini) {
                val params = this.floatingView.layoutParams as WindowManager.LayoutParams
                this.maxWindowX = params.x
                this.maxWindowY = params.y
                this.maxWindowWidth = params.width
                this.maxWindowHeight = params.height

                this.windowWidth = ((width + 20)*density).toInt()
                this.windowHeight = ((height + 20)*density).toInt()
                params.width = this.windowWidth
                params.height = this.windowHeight;
                calMaxXY()
                params.x = this.maxX
                params.y = (this.screenHeight*0.5).toInt()
                this.windowManager.updateViewLayout(this.floatingView, params)
              }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and the
     * corner radius is 8 dp converted to pixels.
     */
    private fun createRoundedBackground(color: String = "#80000000"): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(8).toFloat() // 设置圆角半径
            setColor(Color.parseColor(color)) // 半透明黑色
        }
    }
    /**
     * Truncates the result, so 8 dp at density 2.625 gives 21 px rather than 21.0 rounded up.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * getAppTasks lists only this app's own tasks, and every task whose base activity is in this
     * package is brought forward. It runs on close and when streaming fails to start.
     */
    private fun moveAppToFront() {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val appTasks = activityManager.getAppTasks()
        for (appTask in appTasks) {
            val baseActivity = appTask.getTaskInfo().baseActivity;
            if (baseActivity?.getPackageName() == packageName) {
                appTask.moveToFront()
            }
        }
    }

    /**
     * The isInitialized checks avoid UninitializedPropertyAccessException if the service is
     * destroyed before onStartCommand built the window.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::windowManager.isInitialized && ::floatingView.isInitialized) {
            windowManager.removeView(floatingView)
        }
    }

    /**
     * Resets the window to the full width and the height ratio of the new orientation. Portrait
     * keeps the current y, while landscape also resets y to 0.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        screenWidth = resources.displayMetrics.widthPixels;
        screenHeight = resources.displayMetrics.heightPixels;

        // This relies on onStartCommand having already created floatingView.
        val params = this.floatingView.layoutParams as WindowManager.LayoutParams

        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                windowWidth = screenWidth
                windowHeight = (screenHeight * 0.4).toInt()
                params.width = windowWidth;
                params.height = windowHeight;
                params.x = 0;
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                windowWidth = screenWidth
                windowHeight = (screenHeight * 0.75).toInt()
                params.width = windowWidth;
                params.height = windowHeight;
                params.x = 0;
                params.y = 0;
            }
        }
        calMaxXY()
        windowManager.updateViewLayout(this.floatingView, params)
        // A rotation always leaves mini mode, and the page is told through the same toMax message
        // that a restoring tap sends.
        if (isMini) {
            isMini = false
            webView.evaluateJavascript("javascript:onAppData({toMax:true})", null)
        }
    }

    /**
     * The page calls these methods on a background thread, so each one posts its view and window
     * changes to the main thread.
     */
    inner class messageBridge {
        @JavascriptInterface
        fun updatePosition(result: String) {
            console.log("updatePosition---:"+result)
            updateOverlayButtonPosition(result)
        }
        @JavascriptInterface
        fun getInitData(callback: String) {
             val lines = CallbackUtils.getDataByKey("lines") as String
             val fcId = CallbackUtils.getDataByKey("fcId") as String
             val setting = CallbackUtils.getDataByKey("prompterSetting") as UTSJSONObject
            prompterSetting = JSON.stringify(setting)
            webView.post {
                // lines and fcId are quoted as JS string literals so quotes in them cannot break the script
                webView.evaluateJavascript("javascript:$callback({lines:${JSONObject.quote(lines)},fcId:${JSONObject.quote(fcId)},prompterSetting:$prompterSetting})", object : ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {
                        console.log("getInitDataValue-:"+value)
                    }
                })
            }
        }
        @JavascriptInterface
        @Throws(JSONException::class)
        fun updatWindowPosition(callback: String) {
            val  params = floatingView.layoutParams as WindowManager.LayoutParams
            if (callback == "onAppData") {
              // for prompter to get window info
              var x = params.x
              var y = params.y
              var width = params.width
              var height = params.height
              params.height = screenHeight
              floatingView.post {
                windowManager.updateViewLayout(floatingView, params)
                webView.post {
                  webView.requestLayout()
                  webView.evaluateJavascript("javascript:$callback({windowInfo:{x:$x,y:$y,width:$width,height:$height,density:$density}})", object : ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {
                      console.log("updatWindowPositionValue-:"+value)
                    }
                  })
                }
              }
            } else {
              // for config window position
              val jsonObject = JSONObject(callback)
              var x = jsonObject.getDouble("x").toInt()
              var y = jsonObject.getDouble("y").toInt()
              var width = jsonObject.getDouble("width").toInt()
              var height = jsonObject.getDouble("height").toInt()
              if (jsonObject.has("prompterSetting")) {
                prompterSetting  = jsonObject.getString("prompterSetting")
              }
              params.x = x
              params.y = y
              params.width = width
              params.height = height
              floatingView.post {
                windowManager.updateViewLayout(floatingView, params)
              }
            }
        }
        @JavascriptInterface
        fun colseWindow(flag: String) {
            CallbackUtils.doCallback("{\"prompterSetting\":"+ prompterSetting + ",\"flag\":\"" +flag+ "\"}")
            AudioStreamerManager.stopStreaming()
            moveAppToFront()
            stopSelf()
        }

        @JavascriptInterface
        fun initAudioStreamer(wsUrl: String) {
            AudioStreamerManager.initAudioStreamer(wsUrl)
        }

        @JavascriptInterface
        fun startStreaming() {
            val state = AudioStreamerManager.startStreaming(fun(msg: String) {
                webView.post {
                    webView.evaluateJavascript("javascript:onAppData({msg:" + JSONObject.quote(msg) + "})", object : ValueCallback<String> {
                      override fun onReceiveValue(value: String?) {
                        console.log("msgValue-:"+value)
                      }
                    })
                }
            })
            if (state == null || state == false) {
                moveAppToFront()
            }
        }

        @JavascriptInterface
        fun stopStreaming() {
            AudioStreamerManager.stopStreaming()
        }
    }
}
