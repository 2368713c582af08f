/*
 * Shows a live camera preview inside a black card and hands a scanned barcode value to onCode,
 * asking for camera permission first when it is missing. Once permission is granted, a disposable
 * effect binds a CameraX preview and an image analyzer to the lifecycle owner, and the analyzer
 * sends frames to an ML Kit barcode scanner on one background thread. Three Compose state values
 * drive the status text: permission, whether the preview is streaming, and whether anything
 * failed. Each camera session delivers at most one code, and disposing the effect unbinds the
 * camera and releases the scanner and the thread.
 */
package com.welnelor.batterymonitoring.ui.scan

import android.Manifest
import android.view.ViewGroup
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.welnelor.batterymonitoring.i18n.tr
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onCode is read through rememberUpdatedState, so a new lambda passed on recomposition is used
 * without restarting the camera. The front flag picks the front or back camera and is a key of the
 * camera effect.
 */
@Composable
fun EmbeddedCameraView(onCode: (String) -> Unit, modifier: Modifier=Modifier, front: Boolean=false){
    val context=LocalContext.current
    val owner=LocalLifecycleOwner.current
    // Seeded from the current grant so an already permitted camera starts at once; the launcher
    // result then overwrites it.
    var allowed by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)==android.content.pm.PackageManager.PERMISSION_GRANTED) }
    val permission=rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()){ allowed=it }
    var streaming by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val callback=rememberUpdatedState(onCode)
    // Prompts once when the view enters composition; after a denial, the button below is the only
    // way to ask again.
    LaunchedEffect(Unit){ if(!allowed) permission.launch(Manifest.permission.CAMERA) }
    Card(modifier=modifier.fillMaxWidth().testTag("embeddedCamera"), shape=RoundedCornerShape(16.dp), colors=CardDefaults.cardColors(containerColor=Color.Black, contentColor=Color.White)) {
        if(!allowed){ Column(Modifier.fillMaxSize().padding(20.dp), horizontalAlignment=Alignment.CenterHorizontally, verticalArrangement=Arrangement.Center) { Text(tr("Allow camera access to scan.","อนุญาตกล้องเพื่อสแกน"),color=Color.White); Spacer(Modifier.height(12.dp)); Button({permission.launch(Manifest.permission.CAMERA)}, modifier=Modifier.heightIn(min=48.dp), content=AllowCameraLabel) } }
        else {
            // Remembered so the same view survives recomposition; it is also an effect key, so
            // reusing it keeps the camera bound.
            val previewView=remember{ PreviewView(context).apply{ implementationMode=PreviewView.ImplementationMode.COMPATIBLE; scaleType=PreviewView.ScaleType.FILL_CENTER; layoutParams=ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); clipChildren=true } }
            // Changing the owner or the front flag disposes this session and binds a fresh camera,
            // scanner and executor.
            DisposableEffect(owner,previewView,front){
                // closed stops scanning once a single code was delivered or the effect is disposed; busy keeps one frame in flight
                val executor=Executors.newSingleThreadExecutor(); val scanner=BarcodeScanning.getClient(); val closed=AtomicBoolean(false); val busy=AtomicBoolean(false); val providerFuture=ProcessCameraProvider.getInstance(context); var provider:ProcessCameraProvider?=null
                val stateObserver=Observer<PreviewView.StreamState> { streaming=it==PreviewView.StreamState.STREAMING }; previewView.previewStreamState.observe(owner, stateObserver)
                // KEEP_ONLY_LATEST drops stale frames while the analyzer is occupied, so scanning
                // follows the newest image.
                val preview=Preview.Builder().build(); val analysis=ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build(); analysis.setAnalyzer(executor){proxy->
                    val media=proxy.image
                    // Skipped frames are closed at once, and processed ones are closed in the
                    // complete listener, so every frame is released. A frame is accepted only when
                    // it holds exactly one distinct non-blank value: two copies of the same label
                    // collapse to one and deliver it, while two different labels give a size of 2
                    // and the frame is ignored. A scanner failure shows the error but scanning
                    // continues.
                    if(closed.get()||media==null||!busy.compareAndSet(false,true)) proxy.close() else scanner.process(InputImage.fromMediaImage(media,proxy.imageInfo.rotationDegrees)).addOnSuccessListener{values->val found=values.mapNotNull{it.rawValue?.takeIf(String::isNotBlank)}.distinct(); if(found.size==1&&closed.compareAndSet(false,true)) callback.value(found.single())}.addOnFailureListener{if(!closed.get()) failed=true}.addOnCompleteListener{proxy.close();busy.set(false)}
                }
                // Runs on the main thread. The closed check skips binding when the effect was
                // disposed before the provider was ready. The provider is stored so onDispose can
                // unbind it, and any exception while binding shows the failure text.
                providerFuture.addListener({if(!closed.get()) runCatching{provider=providerFuture.get(); preview.setSurfaceProvider(previewView.surfaceProvider); provider!!.bindToLifecycle(owner, if(front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)}.onFailure{failed=true}}, ContextCompat.getMainExecutor(context))
                // closed is set first so a scanner result that arrives late cannot call onCode. If
                // the provider never arrived, there is nothing to unbind.
                onDispose{closed.set(true);analysis.clearAnalyzer();provider?.unbind(preview,analysis);previewView.previewStreamState.removeObserver(stateObserver);scanner.close();executor.shutdown()}
            }
            Box(Modifier.fillMaxSize().clipToBounds()){
                AndroidView(factory={previewView}, modifier=Modifier.fillMaxSize().clipToBounds().background(Color.Black).testTag("cameraPreview"))
                Surface(Modifier.align(Alignment.BottomStart).padding(12.dp), shape=RoundedCornerShape(12.dp), color=Color.Black.copy(alpha=.75f), contentColor=Color.White) {
                    // failed takes precedence, so an error stays visible even while the preview is
                    // still streaming.
                    val status=if(failed) tr("Camera unavailable. Retry or enter manually.","กล้องไม่พร้อม ลองใหม่หรือกรอกรหัสเอง") else if(streaming) tr("Scanning • one label at a time","กำลังสแกน • ครั้งละหนึ่งรหัส") else tr("Starting camera…","กำลังเปิดกล้อง…")
                    // The test tag follows only the streaming state, not the failure state.
                    Text(status, Modifier.padding(horizontal=12.dp,vertical=10.dp).testTag(if(streaming) "cameraStreaming" else "cameraStarting"), style=MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
