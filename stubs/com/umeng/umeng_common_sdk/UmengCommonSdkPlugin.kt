// Stand-in for a Flutter plugin that MainActivity registers, which no registry here serves.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin
