/*
 * Asks for the camera permission with request code 100 as soon as the activity is created. When
 * the answer arrives, it starts MainActivity only if the first result is a grant. It finishes in
 * both cases, so it is never left on the back stack.
 */
package com.miterix.zombiecamera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity

/**
 * Asks for the camera; once granted the camera screen opens again. Refused, it just closes.
 */
class PermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty results array counts as a refusal. Only index 0 is read because the request
        // names exactly one permission.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }
}
