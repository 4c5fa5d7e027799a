// Stand-in for androidx.camera:camera-mlkit-vision's MlKitAnalyzer, which no registry serves.
// Only what ui/components/QrCamera.kt calls: each analysed frame goes to every detector, and
// their results reach the consumer on the given executor, keyed by detector.
package androidx.camera.mlkit.vision

import android.graphics.Matrix
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.util.Consumer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.interfaces.Detector
import java.util.concurrent.Executor

/**
 * Sends each frame to every detector, with the updateTransform matrix once set; when all tasks
 * finish, on the given executor, closes the frame and gives the consumer per-detector values or
 * errors. Imageless frames are only closed.
 */
class MlKitAnalyzer(
    private val detectors: List<Detector<*>>,
    private val targetCoordinateSystem: Int,
    private val executor: Executor,
    private val consumer: Consumer<Result>,
) : ImageAnalysis.Analyzer {

    private var sensorToTarget: Matrix? = null

    override fun getTargetCoordinateSystem(): Int = targetCoordinateSystem

    override fun updateTransform(matrix: Matrix?) {
        sensorToTarget = matrix
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val image = imageProxy.image
        if (image == null) {
            imageProxy.close()
            return
        }
        val rotation = imageProxy.imageInfo.rotationDegrees
        val tasks: Map<Detector<*>, Task<*>> = detectors.associateWith { detector ->
            sensorToTarget?.let { detector.process(image, rotation, it) } ?: detector.process(image, rotation)
        }
        Tasks.whenAllComplete(tasks.values).addOnCompleteListener(executor) {
            val values = mutableMapOf<Detector<*>, Any?>()
            val errors = mutableMapOf<Detector<*>, Throwable?>()
            tasks.forEach { (detector, task) ->
                if (task.isSuccessful) values[detector] = task.result else errors[detector] = task.exception
            }
            imageProxy.close()
            consumer.accept(Result(values, errors, imageProxy.imageInfo.timestamp))
        }
    }

    /** Results of one frame, per detector. */
    class Result(
        private val values: Map<Detector<*>, Any?>,
        private val errors: Map<Detector<*>, Throwable?>,
        val timestamp: Long,
    ) {
        @Suppress("UNCHECKED_CAST")
        fun <T> getValue(detector: Detector<T>): T? = values[detector] as T?

        fun getThrowable(detector: Detector<*>): Throwable? = errors[detector]
    }
}
