/*
 * Describes a remote POS control service that hands out one binder-backed device interface per
 * getter, plus the client-side proxy that makes those requests across processes.
 * PosControlStub.asInterface chooses the path: a same-process PosControl found under the
 * descriptor is used directly, and any other binder is wrapped in PosControlProxy. Each proxy
 * getter writes the descriptor token into a pooled Parcel and sends a synchronous transaction with
 * its own code and no arguments. It then rethrows any exception the remote side reported, reads
 * back one strong binder and passes it to the matching type's asInterface. Both parcels go back to
 * the pool whatever the outcome.
 */
package pos.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PosControl extends IInterface {

	/**
	 * Each getter's return type, not its name, decides what it delivers, because the proxy wraps
	 * the reply with that type's asInterface; getDisplay, for example, yields an ImageScanner and
	 * getScanner a LineDisplay.
	 */
	public ImageScanner getDisplay() throws RemoteException;

	public LineDisplay getScanner() throws RemoteException;

	public PosPrinterService getPrinter() throws RemoteException;

	public MsrService getCashDrawer() throws RemoteException;

	public CheckScannerService getMagReader() throws RemoteException;

	public ToneIndicator getSmartCard() throws RemoteException;

	public SmartCardRw getPinPad() throws RemoteException;

	public Scale getScale() throws RemoteException;

	public CustomerDisplay getCustomerDisplay() throws RemoteException;

	public PowerService getRfid() throws RemoteException;

	public ItemDispenser getBarcode() throws RemoteException;

	public Cat getCat() throws RemoteException;

	public BillDispenserService getNetwork() throws RemoteException;

	public Scanner getMsrReader() throws RemoteException;

	public TicketPrinter getTicketPrinter() throws RemoteException;

	public HardTotals getLed() throws RemoteException;

	public SerialPort2 getSerialPort() throws RemoteException;

	public Gate getBuzzer() throws RemoteException;

	public CashDrawerService getFiscal() throws RemoteException;

	public CashChangerService getDeviceInfo() throws RemoteException;

	public Lights getLcd() throws RemoteException;

	public Usb getUsb() throws RemoteException;

	public Keylock getCutter() throws RemoteException;

	public FiscalPrinter getCoinAcceptor() throws RemoteException;

	public ElectronicValueRw getBillAcceptor() throws RemoteException;

	public PinPadService getTouchScreen() throws RemoteException;

	public MicrService getWifi() throws RemoteException;

	public Bluetooth getBluetooth() throws RemoteException;

	public BillAcceptorService getGprs() throws RemoteException;

	public Ethernet getEthernet() throws RemoteException;

	public BiometricsService getTerminal() throws RemoteException;

	/**
	 * PosConnection.getInterface is the caller in this document, and it keeps the returned
	 * KeyboardService until the service is reconnected or disconnected.
	 */
	public KeyboardService getKeyboard() throws RemoteException;

	public BeltService getSystemInfo() throws RemoteException;

	public JposEntryPopulator getPeripheral() throws RemoteException;

	public CardSlot getCardSlot() throws RemoteException;

	public MotionSensorService getPowerMonitor() throws RemoteException;

	public BumpBarService getCamera() throws RemoteException;

	public SignatureCapture getFingerprint() throws RemoteException;
	
	/**
	 * Holds only the static asInterface conversion and the proxy; a concrete subclass has to
	 * supply every getter, since Binder provides none of them.
	 */
	abstract class PosControlStub extends Binder implements PosControl {
		/**
		 * Every use appends "Srv", so the descriptor passed to queryLocalInterface and written as
		 * the interface token is TAG followed by that suffix; changing either part changes both
		 * places at once.
		 */
		private static final String TAG = "com.hp.android.possdk.IPOSControl";

		/**
		 * A null binder yields null rather than a proxy.
		 */
		public static PosControl asInterface(IBinder obj) {
			if (obj == null)
				return null;

			// queryLocalInterface finds an object only when the binder lives in this process and
			// was attached under exactly this descriptor; calls on that object then run directly,
			// with no parceling.
			IInterface iface = obj.queryLocalInterface(TAG + "Srv");
			if ((iface != null) && (iface instanceof PosControl))
				return (PosControl) iface;

			// Any other binder is wrapped without contacting it, so nothing here checks that it
			// really serves this interface.
			return new PosControlProxy(obj);
		}

		/**
		 * Client half of the protocol. Every getter uses the same request layout and differs only
		 * in transaction code and in the asInterface that wraps the answer. The 38 getters use
		 * codes 2 through 39, each exactly once and not in declaration order, so a new getter
		 * needs a code unused here that also matches the remote side.
		 */
		private static class PosControlProxy implements PosControl {

			/**
			 * Remote handle given by asInterface; every getter transacts on it, and asBinder
			 * returns it.
			 */
			private IBinder binder;

			/**
			 * The only construction is in asInterface after its null check, so binder is never
			 * null here.
			 */
			PosControlProxy(IBinder binder) {
				this.binder = binder;
			}

			/**
			 * Hands back the exact IBinder given to the constructor; the proxy keeps no other
			 * state.
			 */
			@Override
			public IBinder asBinder() {
				return this.binder;
			}

			/**
			 * Uses code 19 and wraps the reply as an ImageScanner; the steps below are shared by
			 * every getter in this proxy.
			 */
			@Override
			public ImageScanner getDisplay() throws RemoteException {
				// Request and reply parcels come from the Parcel pool and are returned in the
				// finally block, including when transact or readException throws.
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					// The token is the entire request, because these getters send no arguments.
					send.writeInterfaceToken(TAG + "Srv");
					// Flag 0 makes the call synchronous, so the thread blocks until the remote
					// side has filled recv; a dead remote process surfaces as a RemoteException.
					binder.transact(19, send, recv, 0);
					// Must run before the binder is read: if the reply starts with an exception
					// header, that exception is rethrown here and nothing further is read from
					// recv.
					recv.readException();
					// The reply payload is a single strong binder for the requested device
					// interface, and it is null if the remote side wrote null.
					serv = recv.readStrongBinder();
					return ImageScanner.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Sends code 23 and hands the reply binder to LineDisplay.Stub, so the caller receives
			 * a LineDisplay.
			 */
			@Override
			public LineDisplay getScanner() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(23, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return LineDisplay.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 31; the reply is converted through PosPrinterStub, the nested stub of
			 * PosPrinterService, rather than through a class named Stub.
			 */
			@Override
			public PosPrinterService getPrinter() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(31, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return PosPrinterService.PosPrinterStub
							.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 26, with the result typed as MsrService; if readException throws, nothing is
			 * returned and the finally block still releases both parcels.
			 */
			@Override
			public MsrService getCashDrawer() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(26, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return MsrService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 11, converted by CheckScannerService.CheckScannerStub, so the caller gets a
			 * CheckScannerService.
			 */
			@Override
			public CheckScannerService getMagReader() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(11, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return CheckScannerService.CheckScannerStub
							.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 38 yields a ToneIndicator; like every getter here, it blocks the calling thread
			 * for the whole round trip.
			 */
			@Override
			public ToneIndicator getSmartCard() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(38, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return ToneIndicator.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 37; the result is a SmartCardRw obtained through SmartCardRw.Stub.
			 */
			@Override
			public SmartCardRw getPinPad() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(37, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return SmartCardRw.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 14, wrapped through Scale.Stub.
			 */
			@Override
			public Scale getScale() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(14, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Scale.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 13; the caller gets whatever CustomerDisplay.Stub.asInterface makes of the
			 * reply binder, including a null one.
			 */
			@Override
			public CustomerDisplay getCustomerDisplay() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(13, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return CustomerDisplay.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 30; the reply goes through PowerService.PowerStub, so callers get a
			 * PowerService.
			 */
			@Override
			public PowerService getRfid() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(30, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return PowerService.PowerStub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 20, giving an ItemDispenser.
			 */
			@Override
			public ItemDispenser getBarcode() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(20, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return ItemDispenser.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 10; Cat.CatStub.asInterface returns null for a null reply binder, returns a
			 * same-process Cat directly, and otherwise returns a CatProxy that only exposes
			 * asBinder.
			 */
			@Override
			public Cat getCat() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(10, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Cat.CatStub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 5; a BillDispenserService comes back through BillDispenserService.Stub.
			 */
			@Override
			public BillDispenserService getNetwork() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(5, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return BillDispenserService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 35, producing a Scanner.
			 */
			@Override
			public Scanner getMsrReader() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(35, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Scanner.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 33 returns a TicketPrinter; a RemoteException from transact reaches the caller
			 * only after finally has recycled both parcels.
			 */
			@Override
			public TicketPrinter getTicketPrinter() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(33, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return TicketPrinter.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 18, wrapped as HardTotals.
			 */
			@Override
			public HardTotals getLed() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(18, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return HardTotals.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 28; the reply becomes a SerialPort2.
			 */
			@Override
			public SerialPort2 getSerialPort() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(28, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return SerialPort2.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 17, returning a Gate.
			 */
			@Override
			public Gate getBuzzer() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(17, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Gate.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 9; wraps the binder with CashDrawerService.CashDrawerStub, one of seven getters
			 * here whose wrapper is a nested stub with its own name instead of Stub.
			 */
			@Override
			public CashDrawerService getFiscal() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(9, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return CashDrawerService.CashDrawerStub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 8; CashChangerService.CashChangerStub turns the reply into a
			 * CashChangerService.
			 */
			@Override
			public CashChangerService getDeviceInfo() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(8, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return CashChangerService.CashChangerStub
							.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 22, answered as Lights.
			 */
			@Override
			public Lights getLcd() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(22, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Lights.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 34 yields a Usb through Usb.Stub.
			 */
			@Override
			public Usb getUsb() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(34, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Usb.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 21; the caller receives a Keylock.
			 */
			@Override
			public Keylock getCutter() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(21, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Keylock.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 16, wrapped as a FiscalPrinter.
			 */
			@Override
			public FiscalPrinter getCoinAcceptor() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(16, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return FiscalPrinter.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 15 produces an ElectronicValueRw.
			 */
			@Override
			public ElectronicValueRw getBillAcceptor() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(15, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return ElectronicValueRw.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 27; a PinPadService is returned.
			 */
			@Override
			public PinPadService getTouchScreen() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(27, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return PinPadService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 24; the reply is converted to a MicrService.
			 */
			@Override
			public MicrService getWifi() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(24, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return MicrService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 39, the highest code in use; the result is a Bluetooth.
			 */
			@Override
			public Bluetooth getBluetooth() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(39, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Bluetooth.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 4, delivering a BillAcceptorService.
			 */
			@Override
			public BillAcceptorService getGprs() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(4, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return BillAcceptorService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 32, wrapped through Ethernet.Stub.
			 */
			@Override
			public Ethernet getEthernet() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(32, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return Ethernet.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 6 returns a BiometricsService.
			 */
			@Override
			public BiometricsService getTerminal() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(6, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return BiometricsService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 29; KeyboardStub.asInterface gives null for a null reply binder, in which case
			 * PosConnection.getInterface caches nothing and asks again on its next call.
			 */
			@Override
			public KeyboardService getKeyboard() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(29, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return KeyboardService.KeyboardStub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 3, returning a BeltService.
			 */
			@Override
			public BeltService getSystemInfo() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(3, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return BeltService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 2, the lowest code used; the reply becomes a JposEntryPopulator.
			 */
			@Override
			public JposEntryPopulator getPeripheral() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(2, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return JposEntryPopulator.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 12, giving a CardSlot.
			 */
			@Override
			public CardSlot getCardSlot() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(12, send, recv,
							0);
					recv.readException();
					serv = recv.readStrongBinder();
					return CardSlot.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 25; a MotionSensorService is returned.
			 */
			@Override
			public MotionSensorService getPowerMonitor()
					throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(25, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return MotionSensorService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 7, wrapped as a BumpBarService.
			 */
			@Override
			public BumpBarService getCamera() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(7, send, recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return BumpBarService.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}

			/**
			 * Code 36; this last getter in the proxy returns a SignatureCapture.
			 */
			@Override
			public SignatureCapture getFingerprint() throws RemoteException {
				Parcel send = Parcel.obtain();
				Parcel recv = Parcel.obtain();
				IBinder serv;
				try {
					send.writeInterfaceToken(TAG + "Srv");
					binder.transact(36, send,
							recv, 0);
					recv.readException();
					serv = recv.readStrongBinder();
					return SignatureCapture.Stub.asInterface(serv);
				} finally {
					recv.recycle();
					send.recycle();
				}
			}
		}
	}

}
