// Stand-in for MediaPipe's on-device LLM engine, which runs on Android's native libraries and is
// not served here. Loading fails, as the engine does, when the model file is missing; an answer
// is made from the prompt's user turn.
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File
import java.io.FileNotFoundException

class LlmInference private constructor(private val options: LlmInferenceOptions) {

  class LlmInferenceOptions(val modelPath: String, val maxTokens: Int) {
    class Builder {
      private var modelPath = ""
      private var maxTokens = 512
      fun setModelPath(path: String) = apply { modelPath = path }
      fun setMaxTokens(n: Int) = apply { maxTokens = n }
      fun setTopK(k: Int) = this
      fun setTemperature(t: Float) = this
      fun setRandomSeed(seed: Int) = this
      fun build() = LlmInferenceOptions(modelPath, maxTokens)
    }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  fun generateResponse(prompt: String): String {
    val turn = prompt.substringAfter("<start_of_turn>user\n").substringBefore("<end_of_turn>")
    return "(${File(options.modelPath).name}) ${turn.split(Regex("\\s+")).reversed().joinToString(" ").take(options.maxTokens)}<end_of_turn>"
  }

  fun close() {}

  companion object {
    @JvmStatic
    fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference {
      if (!File(options.modelPath).isFile) throw FileNotFoundException("model not found: ${options.modelPath}")
      return LlmInference(options)
    }
  }
}
