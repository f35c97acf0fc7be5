/*
 * Keeps payment booking templates in a static in-memory list that is filled lazily from one text
 * setting and written back to it as a whole. Each template is one line of that setting, with
 * semicolon-separated direction, description, amount and tax percent. Ids are not stored; each is
 * one more than the highest id in the list, so they follow load order. Every access to the list
 * goes through cacheLock. Changes reach the setting only when flushPending runs, which
 * saveToDatabase and clearCache both call.
 */
package app.model;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PaymentBookingTemplate extends ChangeTrackedEntity {

    public static enum BookingDirection {
        IN, OUT;

        /**
         * valueOf is case-sensitive, so "OUT" gives OUT while "out", an empty text or any unknown
         * name falls back to IN instead of failing the load.
         */
        public static BookingDirection parse(String direction) {
            try {
                return BookingDirection.valueOf(direction);
            } catch(IllegalArgumentException e) {
                return IN;
            }
        }
    }

	/**
	 * Holds all templates in setting order and is touched only under cacheLock; its content counts
	 * only while templatesLoaded is true.
	 */
	private static final List templates = new ArrayList();
	private static boolean templatesLoaded = false;
	private static final Object cacheLock = new Object();	

	public static void clearCache() {
        synchronized(cacheLock) {
            // Writes the current list out first, so edits since the last flush survive; the next
            // access reloads from the setting.
            flushPending();
            templates.clear();
            templatesLoaded = false;
        }
    }

    public static PaymentBookingTemplate create(BookingDirection direction, String description) {
        // Loading first lets nextId see every stored template. The new template stays only in
        // memory until a later flushPending writes the list.
        loadCache();

        PaymentBookingTemplate template;
        synchronized(cacheLock) {
            template = new PaymentBookingTemplate(nextId(), direction, sanitize(description));
            templates.add(template);
        }
        return template;
    }

    private static String sanitize(String in) {
        return in.replace("\n", " ").replace(";", " ");
    }

    public static List getByDirection(BookingDirection direction) {
        List result;
        synchronized(cacheLock) {
            loadCache();
            result = new ArrayList();

            for(Iterator iterator = templates.iterator(); iterator.hasNext();) {
                PaymentBookingTemplate t = (PaymentBookingTemplate) iterator.next();
                if(t.direction == direction) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Ids 1, 2 and 5 give 6, and an empty list gives 1; since ids are not stored, they hold only
     * until the next reload.
     */
    private static long nextId() {
        synchronized(cacheLock) {
            long result = 0;
            for(Iterator iterator = templates.iterator(); iterator.hasNext();) {
                PaymentBookingTemplate template = (PaymentBookingTemplate) iterator.next();

                if(template.id > result) {
                    result = template.id;
                }
            }
            return result + 1;
        }
    }
    
    private static void loadCache() {
        synchronized(cacheLock) {
            if(!templatesLoaded) {
                templates.clear();

                PaymentBookingTemplate template;
                if(Setting.PAYMENT_BOOKING_TEMPLATES.getValue().length() > 0) {
                    String[] paymentBookingTemplates = Setting.PAYMENT_BOOKING_TEMPLATES.getValue()
                            .split("\n");

                    for(int i = 0; i < paymentBookingTemplates.length; i++) {
                        try {
                            // Java's split drops trailing empty fields, so "IN;Tip;;" yields two
                            // fields and amount and tax stay 0, while "OUT;Tip;5.0;19.0" gives
                            // OUT, amount 5.0 and tax 19.0.
                            String[] fields = paymentBookingTemplates[i].split(";");
                            template = new PaymentBookingTemplate(
                                    nextId(),
                                    BookingDirection.parse(fields[0]),
                                    fields.length > 1 ? fields[1] : ""
                            );
                            if(fields.length > 2) {
                                template.amount = Double.parseDouble(fields[2]);
                            }
                            if(fields.length > 3) {
                                template.taxPercent = Double.parseDouble(fields[3]);
                            }
                            templates.add(template);
                        } catch(Exception e) {
                            // A line that fails to parse, such as one with a non-numeric amount,
                            // is logged and skipped; it was never added, so the next line reuses
                            // its id.
                            AppLog.warnThrowable("PaymentBookingTemplates.loadAllFromDB: error parsing PaymentBookingTemplates.", e);
                        }
                    }
                }
                templatesLoaded = true;
            }
        }
    }

    /**
     * Unlike clearCache, drops the list without flushing, so unsaved edits are lost.
     */
    public static void resetCache() {
        synchronized(cacheLock) {
            templates.clear();
            templatesLoaded = false;
        }
    }

    public static void deleteAllTemplates() {
        Setting.PAYMENT_BOOKING_TEMPLATES.setValue("", false);
        Setting.saveAll();
        synchronized(cacheLock) {
            templates.clear();
            templatesLoaded = false;
        }
    }
	
	public static void flushPending() {
		StringBuilder buffer = new StringBuilder();

        synchronized(cacheLock) {
            // With nothing loaded, writing would replace the stored templates with an empty text,
            // so the method returns.
            if(!templatesLoaded) {
                return;
            }

            for(Iterator iterator = templates.iterator(); iterator.hasNext();) {
                PaymentBookingTemplate template = (PaymentBookingTemplate) iterator.next();
                // Each template becomes direction;description;amount;taxPercent, e.g.
                // "IN;Tip;5.0;19.0", which loadCache parses back.
                if(buffer.length() > 0) {
                    buffer.append("\n");
                }
                buffer.append(template.direction.name());
                buffer.append(";");
                buffer.append(sanitize(template.description));
                buffer.append(";");
                buffer.append(template.amount);
                buffer.append(";");
                buffer.append(template.taxPercent);
            }
        }
        Setting.PAYMENT_BOOKING_TEMPLATES.setValue(buffer.toString(), false);
		Setting.saveAll();		
	}

	
	
	
	public final long id;
    public final BookingDirection direction;
	public final String description;

    public double amount = 0;
    public double taxPercent = 0;


    private PaymentBookingTemplate(long id, BookingDirection direction, String description) {
        this.id = id;
        this.direction = direction;
        this.description = description;
    }

	
    public double getAmount() {
		return amount;
	}

    public String getDescription() {
        return description;
    }

    public double getTaxPercent() {
        return taxPercent;
    }

    public boolean matchesDescription(String description) {
        // The argument is sanitized first, so "a;b" matches a stored "a b".
        return this.description.equals(sanitize(description));
    }
	
	
	public void setAmount(double amount) {
		this.amount = amount;
		markChanged();
	}

    public void setTaxPercent(double taxPercent) {
        this.taxPercent = taxPercent;
        markChanged();
    }
    
    
    @Override
    public void release() {
        // Removes the template from the cache only; the setting keeps it until the next
        // flushPending.
        synchronized(cacheLock) {
            PaymentBookingTemplate.templates.remove(this);
        }
    }

	@Override
	public String getLabel() {
		return description;
	}

	@Override
	public String getDetails() {
		return Utility.formatRounded(amount, 2, Utility.TWO_DECIMAL_FORMAT) + " " + Setting.CURRENCY.getValue() + "   " + 
			Utility.formatRounded(taxPercent, 2, Utility.UP_TO_TWO_DECIMAL_FORMAT) + "% " + ContextManager.getString(R.string.lbl_taxPercentageShort);
	}

	@Override
	public RecordType getEntityType() {
		return RecordType.PAYMENTBOOKINGTEMPLATE;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	protected void saveToDatabase() {
		// All templates share one setting, so saving one rewrites the whole list.
		PaymentBookingTemplate.flushPending();
	}

}
