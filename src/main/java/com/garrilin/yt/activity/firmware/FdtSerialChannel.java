/*
 * Sends request bytes over the application's shared serial port and collects the reply, in four
 * variants: a hex-string read, a match against an expected hex reply, and two raw-byte exchanges
 * that differ only in their wait. Each call fetches the port afresh from MyApplication, checks
 * that it is connected, purges both hardware buffers, then writes the request in chunks from
 * splitPackets before waiting and polling for bytes. Errors reach the UI either as message 9 on
 * the given Handler or as thrown exceptions, depending on the method.
 */
package com.garrilin.yt.activity.firmware;

import android.os.Handler;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.comm.ISerialPort;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.ytsmartopen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FdtSerialChannel implements Transport {
    /**
     * Reassigned at the start of every public method, so it holds the port from the most recent
     * call.
     */
    ISerialPort serialPort;
	/**
	 * Largest chunk written in one serialPort.write call; requests of this length or more are
	 * split by splitPackets.
	 */
	private final int packetSize = 128;

	public FdtSerialChannel() {

	}

	/**
	 * Returns a new array holding a followed by b; used to grow the reply as each further read
	 * arrives.
	 */
	private byte[] concatBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Sleeps the calling thread; an interruption is only printed, so the wait may end early and
     * the caller carries on.
     */
    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * 通过通用方式读取FDT数据
     *
     * @param requestPacket 选择的请求报文
     * @param wait          接收超时时间
     * @param size          接收数据的长度
     * @return 接收到的数据（十六进制字符串）
     */
    @Override
    public String readResponse(byte[] requestPacket, int size, int wait, Handler mHandler) throws IOException {

            // If the port is missing or disconnected, port_error is reported as message 9 and an
            // empty string is returned instead of throwing.
            serialPort = MyApplication.getInstance().getSerialPort();
			if (serialPort == null || !serialPort.getConnectionStatus()) {
				mHandler.sendMessage(mHandler.obtainMessage(9, MyApplication.getAppContext().getString(R.string.port_error)));
				return "";
			}
			StringBuffer sbRecBuf = new StringBuffer("");
			byte[] recBuf, returnData;
			returnData = new byte[size];
			//写数据之前，清空接收缓存buf
			serialPort.purgeHwBuffers(true, true);//This method will purge both the receive and transmit buffers of the device.

			// The request goes out in chunks of at most packetSize bytes; a failed write only
			// prints its exception, and reading still proceeds.
			List<byte[]> list = splitPackets(requestPacket, packetSize);
			try {
				for (byte[] b : list) {
					int writeStatus = serialPort.write(b);
					if (writeStatus < 0) {
						throw new Exception(MyApplication.getAppContext().getString(R.string.port_error) + "sendH8");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The caller's wait plus 30 ms passes before the first read, giving the device time to
			// answer.
			pause(wait + 30);
			//读数据
			recBuf = new byte[256];
			int readNumber;
			int i = 0;
			// Polls for the first bytes with one read plus up to 100 more, 10 ms apart, so a
			// silent device takes over a second before an empty string comes back.
			readNumber = serialPort.read(recBuf, 100);
			while (i < 100 && readNumber <= 0) {
				pause(10);
				readNumber = serialPort.read(recBuf, 100);
				i++;
			}
			if (readNumber > 0) {
				byte[] readData = new byte[readNumber];
				System.arraycopy(recBuf, 0, readData, 0, readNumber);
				// Once data starts, reads keep being appended until one returns nothing, so a
				// reply split across several reads is joined.
				while (true) {
					readNumber = serialPort.read(recBuf, 100);
					if (readNumber <= 0) {
						break;
					}
					byte[] available = new byte[readNumber];
					System.arraycopy(recBuf, 0, available, 0, readNumber);
					readData = concatBytes(readData, available);
					pause(12);
				}
				try {

					// Each byte becomes two uppercase hex digits, masked with 0xff so negative
					// bytes map to 0-255: 0x0A gives "0A" and (byte)0xAB gives "AB".
					for (int k = 0; k < readData.length; k++) {
						if ((0xff & readData[k]) < 0x10)//如果bt<16需要补0
							sbRecBuf.append("0" + Long.toString(0xff & readData[k], 16).toUpperCase());
						else {
							sbRecBuf.append(Long.toString(0xff & readData[k], 16).toUpperCase());
						}
					}
				} catch (Exception e) {
					mHandler.sendMessage(mHandler.obtainMessage(9, e.getMessage()));
				}
			}

			// Empty when no byte arrived.
			return sbRecBuf.toString();
    }

    /**
     * 通过通用方式发送FDT数据
     *
     * @param requestPacket 发送报文
     * @param rightResponse 期望的应答（十六进制字符串）
     * @param wait          发送后的等待时间
     * @return 应答是否与期望一致
     */
    @Override
    public boolean sendData(byte[] requestPacket, String rightResponse, int wait, Handler mHandler) throws Exception {
			// Unlike readResponse, a failed write here throws, while a missing port returns false
			// without throwing.
			serialPort = MyApplication.getInstance().getSerialPort();
			if (serialPort == null || !serialPort.getConnectionStatus()) {
				mHandler.sendMessage(mHandler.obtainMessage(9, MyApplication.getAppContext().getString(R.string.port_error)));
				return false;
			}
			// Stays true when no reply is expected, so an empty rightResponse counts as success
			// once the writes finish.
			boolean done = true;
			serialPort.purgeHwBuffers(true, true);

			List<byte[]> list = splitPackets(requestPacket, packetSize);
			for (byte[] b : list) {
				int watteStatus = serialPort.write(b);
				if (watteStatus < 0) {
					throw new Exception(MyApplication.getAppContext().getString(R.string.port_error));
				}
				pause(1);
			}
			pause(wait);
			// A single hex digit gets a leading zero, so "5" becomes "05" and is expected as one
			// byte.
			if (rightResponse.length() == 1)
				rightResponse = "0" + rightResponse;
			// Two hex digits per byte: "0A1B" expects 2 bytes; an odd length drops the last digit
			// from this count but not from the comparison.
			int responseLength = rightResponse.length() / 2;
			if (responseLength != 0) {
				byte[] bt = new byte[responseLength];
				StringBuilder sbf = new StringBuilder();
				int number;
				int received = 0;
				// At most 100 reads 10 ms apart; stops as soon as responseLength bytes or more
				// have arrived in total.
				for (int k = 0; k < 100; k++) {
					number = serialPort.read(bt, 20);
					if (number > 0) {
						sbf.append(StringUtils.bytesToHexString(Arrays.copyOf(bt, number)));
						received += number;
					}
					if (received >= responseLength) {
						break;
					}
					pause(10);
				}
				// Exact, case-sensitive match, so the hex from StringUtils.bytesToHexString must
				// share rightResponse's letter case, and any extra bytes received make it fail.
				done = rightResponse.equals(sbf.toString());
			}
			return done;
    }

	/**
	 * 发送并接受数据自定义方式
	 * @param requestPacket
	 * @return 接收到的数据
	 */
    @Override
    public byte[] transceive(byte[] requestPacket) throws Exception {
        // A missing or disconnected port throws here rather than being reported through a Handler.
        serialPort = MyApplication.getInstance().getSerialPort();
		if (serialPort == null || !serialPort.getConnectionStatus()) {
			throw new Exception(MyApplication.getAppContext().getString(R.string.port_error));
		}
		byte[] recBuf;
		//写数据之前，清空接收缓存buf
        List<byte[]> list = splitPackets(requestPacket, packetSize);
		System.currentTimeMillis();
		serialPort.purgeHwBuffers(true, true);//This method will purge both the receive and transmit buffers of the device.
		System.currentTimeMillis();
		for (byte[] bytes : list) {
			int writeStatus = serialPort.write(bytes);
			if (writeStatus < 0) {
				throw new Exception(MyApplication.getAppContext().getString(R.string.port_length_error) + bytes.length);
			}
		}
		// Fixed 1.5 s wait after writing, before polling starts.
		pause(1500);

		//读数据
		byte[] readData = null;
		recBuf = new byte[256];
		int number;
		int count = 0;
		number = serialPort.read(recBuf, 100);
		while (count < 100 && number <= 0) {
			pause(10);
			number = serialPort.read(recBuf, 100);
			count++;
		}
		// If polling sees no byte, port_null is thrown, so a returned array is never null.
		if (number > 0) {
			readData = new byte[number];
			System.arraycopy(recBuf, 0, readData, 0, number);
			while (true) {
				number = serialPort.read(recBuf, 100);
				if (number <= 0)
					break;
				byte[] temp = new byte[number];
				System.arraycopy(recBuf, 0, temp, 0, number);
				readData = concatBytes(readData, temp);
				pause(10);
			}
		} else {
			throw new Exception(MyApplication.getAppContext().getString(R.string.port_null));
		}

        return readData;
    }

	/**
	 * 发送数据并接收应答（发送后等待600ms）
	 * @param packet
	 * @return 接收到的数据
	 */
@Override
public byte[] transmitFrame(byte[] packet) throws Exception {
	// Same sequence as transceive except that the post-write wait is 600 ms instead of 1500 ms.
	serialPort = MyApplication.getInstance().getSerialPort();
	if (serialPort == null || !serialPort.getConnectionStatus()) {
		throw new Exception(MyApplication.getAppContext().getString(R.string.port_error));
	}
	byte[] recBuf;
	//写数据之前，清空接收缓存buf
	List<byte[]> list = splitPackets(packet, packetSize);
	System.currentTimeMillis();
	serialPort.purgeHwBuffers(true, true);//This method will purge both the receive and transmit buffers of the device.
	System.currentTimeMillis();
	for (byte[] bytes : list) {
		int writeStatus = serialPort.write(bytes);
		if (writeStatus < 0) {
			throw new Exception(MyApplication.getAppContext().getString(R.string.port_length_error) + bytes.length);
		}
	}
	pause(600);

	//读数据
	byte[] readData = null;
	recBuf = new byte[256];
	int number;
	int count = 0;
	number = serialPort.read(recBuf, 100);
	while (count < 100 && number <= 0) {
		pause(10);
		number = serialPort.read(recBuf, 100);
		count++;
	}
	if (number > 0) {
		readData = new byte[number];
		System.arraycopy(recBuf, 0, readData, 0, number);
		while (true) {
			number = serialPort.read(recBuf, 100);
			if (number <= 0)
				break;
			byte[] temp = new byte[number];
			System.arraycopy(recBuf, 0, temp, 0, number);
			readData = concatBytes(readData, temp);
			pause(10);
		}
	} else {
		throw new Exception(MyApplication.getAppContext().getString(R.string.port_null));
	}

	return readData;
}

    /**
     * Cuts packet into packetSize pieces in order; a packet shorter than packetSize, or a
     * non-positive size, comes back as the single original array. Example: 300 bytes with size 128
     * give div 2 and mod 44, so pieces of 128, 128 and 44 bytes.
     */
    List splitPackets(byte[] packet, int packetSize) {
        List<byte[]> packets = new ArrayList<byte[]>();
        if (packet.length < packetSize || packetSize <= 0) {
            packets.add(packet);
            return packets;
        }
        int mod = packet.length % packetSize;
        int div = packet.length / packetSize;
        for (int i = 0; i < div; i++) {
            byte[] buf = new byte[packetSize];
            System.arraycopy(packet, i * packetSize, buf, 0, packetSize);
            packets.add(buf);
        }
        byte[] modBuf = new byte[mod];
        // The remainder is the last mod bytes of packet.
        System.arraycopy(packet, packet.length - mod, modBuf, 0, mod);
        packets.add(modBuf);
        return packets;
    }
}
