// Stand-in for the Crashlytics kit, which no registry here serves: handed to Fabric.with, it
// reports nothing.
package com.crashlytics.android

class Crashlytics
