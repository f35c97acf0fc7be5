/*
 * Receipt handler that builds no receipt content and no settings items; its one effect is clearing
 * the last receipt signature when a result is created. refresh registers the shared instance as
 * the Receipt event listener and unregister clears it again, so these two calls bracket the time
 * in which it receives receipt events.
 */
package app.payment3;

import app.devices.printing.ReceiptStatus;
import app.model.Receipt;
import app.model.ReceiptHandler;
import app.model.Setting;
import app.settings2.SettingsProvider;
import app.util.Message;

import java.util.List;

public class EmptyReceiptCallback extends SettingsProvider implements ReceiptHandler
{
  /**
   * The holder class is initialized on the first getInstance call, so the single instance is
   * created lazily without explicit locking.
   */
  private static abstract class SingletonHolder
  {
    private static final EmptyReceiptCallback instance = new EmptyReceiptCallback();

    static EmptyReceiptCallback get()
    {
      return instance;
    }
  }

  public static EmptyReceiptCallback getInstance()
  {
    return SingletonHolder.get();
  }

  @Override
  public void handleCreated(Receipt receipt)
  {
  }

  @Override
  public String buildText(String textSize, long textLineWidth, String lineSeparator, Receipt.ReceiptCodeType receiptCodeType)
  {
    return "";
  }

  @Override
  public Message createResult(Receipt receipt, ReceiptStatus receiptStatus)
  {
    Setting.RECEIPT_LAST_SIGNATURE.setValue("");
    return Message.newSuccess();
  }

  @Override
  public void onFinished(Receipt receipt)
  {
  }

  @Override
  public void onCancelled(Receipt receipt)
  {
  }

  @Override
  public Message createPage(boolean b)
  {
    return Message.empty();
  }

  @Override
  public void refresh()
  {
    Receipt.setEventListener(this);
  }

  @Override
  public List getItems()
  {
    return null;
  }

  @Override
  public List getActions()
  {
    return null;
  }

  @Override
  public Message getOverview()
  {
    return Message.empty();
  }

  public void unregister()
  {
    Receipt.setEventListener(null);
  }
}
