// AChat VR: spelar headsetets systemljud. Sidan skickar "a:"-bitarna (Base64, 16-bitars mono-PCM
// i 48 kHz) oförändrade till nodens port: node.port.postMessage(message).
var BASE64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';

function pcmFromBase64(text) {
  var bytes = [];
  var bits = 0;
  var value = 0;
  for (var i = 0; i < text.length; i++) {
    var digit = BASE64.indexOf(text.charAt(i));
    if (digit < 0) continue;
    value = (value << 6) | digit;
    bits += 6;
    if (bits >= 8) {
      bits -= 8;
      bytes.push((value >> bits) & 0xff);
    }
  }
  var samples = new Float32Array(bytes.length >> 1);
  for (var s = 0; s < samples.length; s++) {
    var sample = bytes[2 * s] | (bytes[2 * s + 1] << 8);
    samples[s] = (sample >= 0x8000 ? sample - 0x10000 : sample) / 32768;
  }
  return samples;
}

class AChatVrAudioProcessor extends AudioWorkletProcessor {
  constructor() {
    super();
    this.chunks = [];
    this.queued = 0;
    this.position = 0;
    // Kvoten mellan 48 kHz och kontextens takt.
    this.step = 48000 / sampleRate;
    this.port.onmessage = (event) => {
      var data = event.data;
      if (typeof data !== 'string' || data.indexOf('a:') !== 0) return;
      var samples = pcmFromBase64(data.substring(2));
      this.chunks.push(samples);
      this.queued += samples.length;
      // Högst en halv sekund i kön, så att fördröjningen inte växer.
      while (this.queued > 24000 && this.chunks.length > 1) {
        this.queued -= this.chunks.shift().length;
        this.position = 0;
      }
    };
  }

  process(inputs, outputs) {
    var output = outputs[0];
    for (var i = 0; i < output[0].length; i++) {
      var sample = 0;
      if (this.chunks.length > 0) {
        var chunk = this.chunks[0];
        sample = chunk[Math.floor(this.position)];
        this.position += this.step;
        if (this.position >= chunk.length) {
          this.queued -= chunk.length;
          this.position -= chunk.length;
          this.chunks.shift();
        }
      }
      for (var c = 0; c < output.length; c++) output[c][i] = sample;
    }
    return true;
  }
}

registerProcessor('achat-vr-audio', AChatVrAudioProcessor);
