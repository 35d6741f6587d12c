/*
 * Static helpers for three jobs: finding cast receivers on the local network, turning an H.265
 * Annex B stream into length-prefixed samples and the 'hvc1'/'hvcC' boxes a container needs, and
 * checking that the installed package carries a detached signature from one expected signer.
 * discoverDevices starts SSDP on its own thread while discoverNsdServices runs NSD on the calling
 * thread, then merges both into Intents for CastService. splitNalUnits feeds both
 * stripParameterSets and buildHevcConfigRecord; the 4-byte lengths written by the former match
 * lengthSizeMinusOne = 3 in the latter's record. verifyIntegrity calls verifySignature, which
 * checks the signature over the byte stream from computeApkDigest.
 */
package app.cast;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import local.quest.tvcast.CastService;
import local.quest.tvcast.pro.R;

/** Utility helpers. */
public abstract class CastUtil {
  /**
   * Searches for devices over NSD and SSDP depending on the search mode.
   * Modes 1, 2 and 4 run an SSDP search, whose results are awaited for up to 8 seconds;
   * modes 0, 3 and 4 run an NSD search. Mode 4 tolerates failures of either search.
   *
   * @param mode search mode
   * @return found devices, sorted with {@link ServiceTypeMapper}
   */
  public static ArrayList<Intent> discoverDevices(Context context, int mode)
      throws InterruptedException, ExecutionException, TimeoutException {
    var devices = new ArrayList<Intent>();
    // The task is created in every mode but only started in SSDP modes; when it never started, the
    // cancel in the finally block just marks it cancelled.
    var ssdp = new FutureTask<List<DlnaDevice>>(new SsdpDiscovery());
    var discoverSsdp = mode == 4
        || mode == 2
        || mode == 1;
    // SSDP runs on its own thread while the NSD search below blocks this one, so both searches
    // overlap; the 8-second SSDP wait only starts after NSD returns.
    if (discoverSsdp) new Thread(ssdp, "TV SSDP").start();
    try {
      if (mode == 4 || mode == 3 || mode == 0) {
        try {
          // Mode 4 asks for both NSD types, mode 3 only _googlecast and mode 0 only _airplay; an
          // InterruptedException is never tolerated, even in mode 4.
          devices.addAll(discoverNsdServices(context, mode));
        } catch (RuntimeException e) {
          // Failures are only tolerated when searching in all ways
          if (mode != 4) {
            throw e;
          }
        }
      }
      if (discoverSsdp) {
        try {
          // A timeout here means the SSDP task is still running; outside mode 4 it is rethrown and
          // the finally block interrupts that thread.
          for (var device : ssdp.get(8, TimeUnit.SECONDS)) {
            var url = device.connectionUrl;
            devices.add(new Intent(context, CastService.class)
                .putExtra("cm", url == null ? null : url.toExternalForm())
                .putExtra("cmType", device.connectionType)
                .putExtra("name", device.friendlyName)
                .putExtra("model", device.modelName)
                .putExtra("type", device.serviceType)
                .putExtra("control", device.controlUrl.toExternalForm()));
          }
        } catch (ExecutionException | TimeoutException e) {
          // Failures are only tolerated when searching in all ways
          if (mode != 4) {
            throw e;
          }
        }
      }
      // List.sort is stable, so devices that map to the same key keep NSD results ahead of SSDP
      // results, each in discovery order.
      devices.sort(Comparator.comparingInt(new ServiceTypeMapper()));
    } finally {
      // Runs on every exit path, so an NSD exception or a timed-out get still interrupts the SSDP
      // thread; after a successful get the cancel has no effect.
      ssdp.cancel(true);
    }
    return devices;
  }

  /**
   * Returns the network service discovery view of the network.
   *
   * @param mode 4 for AirPlay and Google Cast, 3 for Google Cast only, else AirPlay only
   */
  public static ArrayList<Intent> discoverNsdServices(Context context, int mode)
      throws InterruptedException {
    var nsdManager = context.getSystemService(NsdManager.class);
    // Bounded at 128 services; the listeners receive this queue and only this thread polls it.
    var services = new LinkedBlockingQueue<NsdServiceInfo>(128);
    var listeners = new ArrayList<NsdManager.DiscoveryListener>();
    // Keyed by service type, host and port, so a repeated report yields one Intent; a later report
    // replaces the value but keeps the first insertion position.
    var devices = new LinkedHashMap<String, Intent>();
    try {
      for (var type : new String[] { "_airplay._tcp.", "_googlecast._tcp." }) {
        var googlecast = type.startsWith("_googlecast");
        // Mode 4 starts both discoveries; otherwise _googlecast is chosen exactly when the mode is
        // 3, so mode 0 or any other value gets only _airplay.
        if (mode == 4
            || googlecast == (mode == 3)) {
          var listener = new ServiceDiscoveryListener(services);
          nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
          // Only listeners whose discovery was requested are recorded, so the finally block stops
          // exactly these.
          listeners.add(listener);
        }
      }
      // Collect found services for at most 5 seconds
      var deadline = SystemClock.elapsedRealtime() + 5000;
      // Ends when the 5-second deadline passes or a poll times out empty; resolution time counts
      // against the same deadline, but a resolve started just before it can still add up to 2.5
      // seconds.
      for (NsdServiceInfo service;
          SystemClock.elapsedRealtime() < deadline
          && (service = services.poll(
              deadline - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS)) != null; ) {
        // resolveService answers on another thread; the one-element array and the latch hand the
        // result back, and the null check below rejects an unset entry.
        var gotService = new CountDownLatch(1);
        var serviceHolder = new NsdServiceInfo[1];
        nsdManager.resolveService(service, new ServiceResolveListener(serviceHolder, gotService));
        // Wait at most 2.5 seconds for the service to resolve
        if (!gotService.await(2500, TimeUnit.MILLISECONDS)) {
          // A resolve that doesn't answer in time ends the whole collection, not just this
          // service; services still queued are dropped.
          break;
        }
        var serviceResolved = serviceHolder[0];
        // A null result or a non-positive port makes the service unusable, so it is skipped.
        if (serviceResolved != null && serviceResolved.getPort() > 0) {
          var googlecast = service.getServiceType().contains("_googlecast");
          var serviceHost = serviceResolved.getHost();
          // On API 34 and later the first IPv4 address from getHostAddresses is preferred over
          // getHost, which may be an IPv6 address.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            for (var address : serviceResolved.getHostAddresses()) {
              if (address instanceof Inet4Address) {
                serviceHost = address;
                break;
              }
            }
          }
          // _googlecast entries need an IPv4 host and are dropped otherwise; _airplay entries
          // accept any address.
          if (serviceHost != null && (!googlecast || serviceHost instanceof Inet4Address)) {
            var hostAddress = serviceHost.getHostAddress();
            var serviceName = serviceResolved.getServiceName();
            var device = new Intent(context, CastService.class)
                .putExtra("port", serviceResolved.getPort());
            if (googlecast) {
              // Skip devices whose numeric "ca" attribute has the lowest bit cleared
              try {
                // Example: ca = 4101 is odd and kept, ca = 4100 is even and skipped; a missing
                // attribute gives an empty string, which fails to parse, so that device is kept.
                if ((Long.parseLong(getAttributeString(serviceResolved, "ca")) & 1) == 0) {
                  continue;
                }
              } catch (NumberFormatException ignored) {}
              // A non-blank fn attribute replaces the NSD service name.
              var fn = getAttributeString(serviceResolved, "fn");
              if (!fn.isEmpty()) {
                serviceName = fn;
              }
              // Cast devices store the address as castHost and add model from md; the others store
              // it as host, and both get port and name.
              device.putExtra("castHost", hostAddress)
                  .putExtra("model", getAttributeString(serviceResolved, "md"));
            } else {
              device.putExtra("host", hostAddress);
            }
            devices.put(
                service.getServiceType() + hostAddress + ':' + serviceResolved.getPort(),
                device.putExtra("name", serviceName));
          }
        }
      }
    } finally {
      // Stop every discovery started above
      for (var listener : listeners) try {
          // NsdManager throws IllegalArgumentException for a listener that isn't registered, for
          // example when discovery failed to start; ignoring it lets the remaining listeners still
          // be stopped.
          nsdManager.stopServiceDiscovery(listener);
        } catch (IllegalArgumentException ignored) {}
    }
    // Values come out in first-insertion order of their keys.
    return new ArrayList<>(devices.values());
  }

  /**
   * Lists NAL units inside of an Annex B Byte Stream, excluding
   * leading_zero_8bits and zero_byte elements.
   */
  public static ArrayList<byte[]> splitNalUnits(byte[] data) {
    final var units = new ArrayList<byte[]>();

    // Locate NAL units by start code prefixes
    var previousUnit = -1;
    // Count of zero bytes seen since the last non-zero byte
    var previousZeroes = 0;
    // Worked example: 00 00 00 01 40 01 00 00 01 42 gives units [40 01] and [42]; the 01 at index
    // 3 follows three zeros and sets previousUnit to 4, and the 01 at index 8 closes [40 01]
    // because 8 - 2 - 4 = 2.
    for (var i = 0; i < data.length; ++i) {
      var current = data[i];
      if (current == 0) {
        previousZeroes++;
        continue;
      }
      // A 01 counts as a start code only after two or more zeros; all those zeros are subtracted
      // from the previous unit, so a 4-byte start code leaves none behind. Bytes before the first
      // start code are never emitted.
      if (current == 1 && previousZeroes >= 2) {
        // If we are past the first NALU, save the previously found NALU info
        if (previousUnit >= 0) {
          var nalUnitSize = i - previousZeroes - previousUnit;
          // Two start codes with nothing between them give size 0 and add nothing, so no returned
          // array is empty.
          if (nalUnitSize > 0) {
            units.add(Arrays.copyOfRange(data, previousUnit, previousUnit + nalUnitSize));
          }
        }
        // The next NAL unit starts after the start code
        previousUnit = i + 1;
      }
      // Any non-zero byte, start code or not, ends the run of zeros.
      previousZeroes = 0;
    }
    // The last NALU ends at the end of the buffer
    var buffer = data.length;
    // Input without a start code leaves previousUnit at -1 and returns an empty list; a start code
    // at the very end adds nothing. Zeros trailing the last unit stay inside it.
    if (previousUnit >= 0 && previousUnit < buffer) {
      buffer -= previousUnit;
      units.add(Arrays.copyOfRange(data, previousUnit, previousUnit + buffer));
    }

    return units;
  }

  /**
   * Strips NAL units that correspond to video parameter, sequence parameter,
   * picture parameter and access unit delimiter NALs from input data.
   *
   * @param input H.265/HEVC Annex B byte stream
   */
  public static byte[] stripParameterSets(byte[] input) {
    var output = new ByteArrayOutputStream(input.length);
    for (var unit : splitNalUnits(input)) {
      // Index 0 exists because splitNalUnits never returns an empty array. The H.265 NAL header
      // keeps nal_unit_type in bits 1 to 6 of the first byte, and the mask drops the sign bits
      // from widening the byte; for example 0x40 gives 32.
      var nalType = unit[0] >>> 1 & 0x3f;
      switch (nalType) {
        case 32: // VPS_NUT
        case 33: // SPS_NUT
        case 34: // PPS_NUT
        case 35: // AUD_NUT
          continue;
      }
      // Output this unit with a 4-byte big-endian length prefix
      output.write(unit.length >>> 24);
      output.write(unit.length >>> 16);
      output.write(unit.length >>> 8);
      output.write(unit.length);
      output.write(unit, 0, unit.length);
    }
    // Input with no start codes, or only parameter sets and delimiters, yields an empty array.
    return output.toByteArray();
  }

  /**
   * Wraps an HEVCDecoderConfigurationRecord in an HEVCSampleEntry ('hvc1').
   */
  public static byte[] buildHevcSampleEntry(byte[] hvcc, int displayWidth, int displayHeight) {
    ByteBuffer hvc1;
    // VisualSampleEntry SampleEntry() {
    //     reserved = 6(0);
    //     data_reference_index = 16bits(1);
    // }
    // unsigned int(16) pre_defined = 16bits(0);
    // const unsigned int(16) reserved = 16bits(0);
    // unsigned int(32)[3] pre_defined = 96bits(0);
    // unsigned int(16) width = 16bits(displayWidth);
    // unsigned int(16) height = 16bits(displayHeight);
    // template unsigned int(32) horizresolution = 32bits(0x00480000); // 72 dpi
    // template unsigned int(32) vertresolution = 32bits(0x00480000); // 72 dpi
    // const unsigned int(32) reserved = 32bits(0);
    // template unsigned int(16) frame_count = 16bits(1);
    // uint(8)[32] compressorname = 0;
    // template unsigned int(16) depth = 16bits(0x0018);
    // int(16) pre_defined = 16bits(0xffff);
    hvc1 = ByteBuffer.allocate(hvcc.length + 94);
    // The 94 extra bytes are the 86-byte 'hvc1' entry (8-byte box header plus 78-byte
    // VisualSampleEntry body) and the 8-byte 'hvcC' header; a 100-byte record gives a 194-byte
    // buffer with size 194 here and 108 for hvcC. The buffer starts zeroed, so only non-zero
    // fields are written.
    hvc1.putInt(0, hvc1.capacity());
    hvc1.putInt(4, 0x68766331); // hvc1
    // Bytes 8 to 13 stay zero as the reserved field; offset 14 holds data_reference_index.
    hvc1.position(14);
    hvc1.putShort((short) 1);
    hvc1.position(32);
    // Only the low 16 bits of each dimension are kept, so values above 65535 wrap.
    hvc1.putShort((short) displayWidth);
    hvc1.putShort((short) displayHeight);
    hvc1.position(36);
    hvc1.putInt(0x00480000);
    hvc1.putInt(0x00480000);
    // Offset 44 stays zero as reserved, and the compressor name at 50 to 81 stays all zero.
    hvc1.position(48);
    hvc1.putShort((short) 1);
    hvc1.position(82);
    hvc1.putShort((short) 24);
    hvc1.putShort((short) 0xffff);
    // The hvcC box starts right after the 86-byte entry.
    hvc1.position(86);

    // HEVCConfigurationBox {
    hvc1.putInt(hvcc.length + 8);
    hvc1.putInt(0x68766343); // hvcC
    hvc1.put(hvcc);

    return hvc1.array();
  }

  /**
   * Creates an HEVCDecoderConfigurationRecord.
   *
   * @param input H.265/HEVC Annex B byte stream
   * @return the record, or null if a parameter set is missing or unusable
   */
  public static byte[] buildHevcConfigRecord(byte[] input) {
    // Indexed by nal_unit_type minus 32, which also fixes the VPS, SPS, PPS order of the arrays
    // written below.
    var parameterSets = new byte[3][]; // VPS, SPS, PPS
    for (var unit : splitNalUnits(input)) {
      // Only retain the last instance of each parameter set
      var nalType = unit[0] >>> 1 & 0x3f;
      // Types outside 32 to 34, including the delimiter 35 and slices, are ignored.
      if (nalType < 32 || nalType > 34) {
        continue;
      }
      nalType -= 32;
      parameterSets[nalType] = unit;
    }

    // Collect summary information from all of the parameter sets
    var totalPayloadLength = 23;
    var profileTierLevel = new byte[13]; // SPS header byte + general ProfileTierLevel()
    var ptlOffset = 0;
    // The 23 starting bytes are the fixed header: version 1, profile/tier/level 12,
    // min_spatial_segmentation 2, four one-byte fields, avgFrameRate 2, the flags byte 1 and
    // numOfArrays 1. Each array adds 5 plus its length; VPS 24, SPS 40 and PPS 7 bytes give 23 +
    // 29 + 45 + 12 = 109.
    for (var i = 0; i < parameterSets.length; ++i) {
      var data = parameterSets[i];
      // Any missing set fails the whole record; over 65535 bytes won't fit the 16-bit
      // nalUnitLength, and under 3 bytes leaves nothing past the 2-byte NAL header.
      if (data == null || data.length < 3 || data.length > 65535) {
        return null;
      }
      if (i == 1) {
        // Copy the start of the SPS payload, skipping emulation prevention bytes
        boolean shouldBeEmulationPreventionCode;
        var zeroByteCount = 0;
        var parameterSet = data;
        // Starts at 2 to skip the 2-byte NAL header and stops once 13 bytes are copied, so later
        // bytes are never examined.
        for (var bytePosition = 2;
            bytePosition < parameterSet.length
                && ptlOffset < profileTierLevel.length;
            ++bytePosition) {
          var byteValue = parameterSet[bytePosition];

          // If the two previous bytes were zero and this one is three,
          // we don't copy it (skip over it).
          shouldBeEmulationPreventionCode = zeroByteCount >= 2 && byteValue == 3;

          if (!shouldBeEmulationPreventionCode) {
            profileTierLevel[ptlOffset++] = byteValue;
          }

          // Keep track of consecutive zero bytes in the input so that
          // emulation prevention bytes can be detected.
          if (byteValue == 0) {
            // A skipped 03 is non-zero and resets the count, so 00 00 03 00 00 03 copies as four
            // zeros.
            zeroByteCount++;
          } else {
            zeroByteCount = 0;
          }
        }
      }
      // arrayCompleteNalType(8) + numNalus(16) + nalUnitLength(16)
      totalPayloadLength += data.length + 1 + 2 + 2;
    }

    // The SPS is too short to contain the profile, tier and level
    if (ptlOffset < profileTierLevel.length) {
      return null;
    }

    // Allocated to the exact size computed above, so any field added below must also be counted
    // there or the puts throw BufferOverflowException.
    var record = ByteBuffer.allocate(totalPayloadLength);

    // HEVCDecoderConfigurationRecord {
    record.put((byte) 1); // configurationVersion = 1

    // general profile, tier and level fields
    record.put(profileTierLevel, 1, 12);

    // min_spatial_segmentation_idc + reserved 1s
    record.putShort((short) (0xf << 12 | 0));
    // parallelism_type + reserved 1s
    record.put((byte) (0xfc | 0));
    // chroma_format + reserved 1s
    record.put((byte) (0xfc | 1));
    // bitDepthLumaMinus8 + reserved 1s
    record.put((byte) (0xf8 | 0));
    // bitDepthChromaMinus8 + reserved 1s
    record.put((byte) (0xf8 | 0));

    // avgFrameRate = 0, then constantFrameRate = 0, numTemporalLayers,
    // temporalIdNested and lengthSizeMinusOne = 3
    var numTemporalLayers = profileTierLevel[0] >>> 1 & 7;
    record.putShort((short) 0);
    // profileTierLevel[0] is the first SPS byte after the header: bits 1 to 3 hold
    // sps_max_sub_layers_minus1 and bit 0 sps_temporal_id_nesting_flag. Example: 0x01 gives (1 <<
    // 3) | (1 << 2) | 3 = 0x0F.
    record.put((byte) ((numTemporalLayers + 1) << 3
        | ((profileTierLevel[0] & 1) << 2)
        | 3));

    // Always three arrays, because a missing VPS, SPS or PPS already returned null.
    record.put((byte) 3); // numOfArrays
    // } HEVCDecoderConfigurationRecord

    for (var i = 0; i < parameterSets.length; ++i) {
      var parameterSet = parameterSets[i];
      // Each array writes 1 + 2 + 2 header bytes plus the set, matching the 5 counted per array
      // above.
      var nalType = 32 + i;
      // array_completeness = 1
      // nal_unit_type = 32, 33 or 34
      // numNalus = 1
      // nalUnitLength = length
      record.put((byte) (1 << 7 | nalType))
          .putShort((short) 1)
          .putShort((short) parameterSet.length)
          .put(parameterSet);
    }

    return record.array();
  }

  /**
   * Computes timestamp in nanos out of a duration given a time scale.
   *
   * @param duration in time scale units
   * @param timeScale in Hz
   */
  public static long timestampToNanos(long duration, int timeScale) {
    // Dividing first keeps duration * 10^9 from overflowing a long, and the remainder term stays
    // below 2^31 * 10^9 for any int timeScale. Example: 90090 at 90000 Hz gives 1_000_000_000 + 90
    // * 10^9 / 90000 = 1_001_000_000 ns. A timeScale of 0 throws ArithmeticException.
    return (duration / timeScale * 1_000_000_000L)
        + ((duration % timeScale) * 1_000_000_000L / timeScale);
  }

  /**
   * Returns the names and SHA-256 digests of the APK entries in name order,
   * leaving out the signature entries.
   */
  public static byte[] computeApkDigest(ZipFile apk)
      throws IOException, NoSuchAlgorithmException {
    // Visit all entries in sorted order, rejecting duplicates and too many entries
    var sortedEntries = new TreeMap<String, ZipEntry>();
    for (var e = apk.entries(); e.hasMoreElements(); ) {
      var entry = e.nextElement();
      // TreeMap.put returns the earlier entry for a repeated name, so duplicates fail, as does a
      // 1025th entry; both throw before anything is hashed, and excluded entries still count.
      if (sortedEntries.put(entry.getName(), entry) != null || sortedEntries.size() > 1024) {
        throw new SecurityException();
      }
    }
    var md = MessageDigest.getInstance("SHA-256");
    var baos = new ByteArrayOutputStream();
    var out = new DataOutputStream(baos);
    // The stream is this tag, then for each entry its modified-UTF-8 name and the 32-byte SHA-256
    // of its content; verifySignature checks the signature over this stream.
    out.writeUTF("VRBeam/APK/1");
    var bytes = new byte[0x8000];
    // At most 64 MiB of entry content are read
    var totalBytes = 64L << 20;
    for (var entry : sortedEntries.values()) {
      var name = entry.getName();
      // Excluded entries add neither name nor digest, so their content never affects the result.
      if (name.equals("assets/vrbeam.sig")
          || name.equals("META-INF/MANIFEST.MF")
          || name.equals("META-INF/QUEST-TV.SF")
          || name.equals("META-INF/QUEST-TV.RSA")) {
        continue;
      }
      out.writeUTF(name);
      try (var in = apk.getInputStream(entry)) {
        for (int read; (read = in.read(bytes)) != -1; ) {
          // Checked before hashing, so the read that crosses the budget fails without being
          // hashed.
          if ((totalBytes -= read) < 0) {
            throw new SecurityException();
          }
          md.update(bytes, 0, read);
        }
      }
      // digest() also resets md, so each hash covers only its own entry; an empty entry gets the
      // SHA-256 of no data.
      out.write(md.digest());
    }
    return baos.toByteArray();
  }

  /**
   * Checks the running package's own APK against its signing certificates; every failure,
   * including the SecurityException from verifySignature, becomes an IOException with the
   * localized integrity_error message and the cause attached.
   */
  public static void verifyIntegrity(ContextWrapper context) throws IOException {
    try {
      var packageInfo = context.getPackageManager().getPackageInfo(
          context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
      verifySignature(new File(context.getPackageCodePath()), packageInfo);
    } catch (Exception ex) {
      throw new IOException(context.getString(R.string.integrity_error), ex);
    }
  }

  /**
   * Verifies that the package was signed with the expected key.
   *
   * @param file APK file
   * @param info package info
   */
  public static void verifySignature(File file, PackageInfo info) throws IOException,
      InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {
    // Only the base APK at file is hashed, so debuggable builds and installs with splits are
    // rejected up front, as is missing package or signing info.
    if (info == null
        || info.signingInfo == null
        || info.applicationInfo == null
        // debuggable
        || (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // split APKs
        || (info.splitNames != null && info.splitNames.length > 0)) {
      throw new SecurityException();
    }
    var signerFingerprint =
        "72704f2afcba0ea2326f628c1381db54936198e4cbce7f7bb1c16b6b6b075e8c";
    Signature[] signers = info.signingInfo.getApkContentsSigners();
    // Exactly one current signer is accepted.
    if (signers == null || signers.length != 1) {
      throw new SecurityException();
    }
    var signerCertificateBytes = signers[0].toByteArray();
    // Verify that the signing key matches expected fingerprint
    var signature = java.security.Signature.getInstance("SHA256withRSA");
    var digest = MessageDigest.getInstance("SHA-256")
        .digest(signerCertificateBytes);
    // Compares the 32 digest bytes with the constant two hex characters at a time; the first
    // mismatch throws.
    for (var i = 0; i < digest.length; ++i) {
      if ((digest[i] & 0xff)
          != Integer.parseInt(signerFingerprint.substring(i * 2, i * 2 + 2), 16)) {
        throw new SecurityException();
      }
    }
    // Load signer certificate and verify APK was signed using this certificate
    signature.initVerify(CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(signerCertificateBytes)).getPublicKey());
    // Read the detached signature stored inside the APK
    try (var apk = new ZipFile(file)) {
      var signatureEntry = apk.getEntry("assets/vrbeam.sig");
      // The detached signature must be exactly 256 bytes; getSize() returns -1 when the size is
      // unknown, which also fails.
      if (signatureEntry == null || signatureEntry.getSize() != 256) {
        throw new SecurityException();
      }
      var signatureBytes = new byte[256];
      try (var in = new DataInputStream(apk.getInputStream(signatureEntry))) {
        in.readFully(signatureBytes);
        // Make sure we consumed the entire signature file
        if (in.read() != -1) {
          throw new SecurityException();
        }
      }
      // Verification runs over the computeApkDigest stream with the certificate's public key, so
      // changing, adding or removing any hashed entry changes the input.
      signature.update(computeApkDigest(apk));
      if (!signature.verify(signatureBytes)) {
        throw new SecurityException();
      }
    }
  }

  /**
   * A missing attribute, or one with no value, yields an empty string; otherwise the bytes are
   * read as UTF-8 and trimmed, so fn then keeps the service name and ca fails to parse.
   */
  public static String getAttributeString(NsdServiceInfo info, String key) {
    var data = info.getAttributes().get(key);
    return data == null ? "" : new String(data, StandardCharsets.UTF_8).trim();
  }
}
