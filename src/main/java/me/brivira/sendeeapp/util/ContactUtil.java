/*
 * Turns a Card into contact data in three ways: a vCard 3.0 (as an object, as a string with an
 * inline Base64 photo, or as a .vcf file in the temp folder), a direct batch insert into the
 * contacts provider, or a prefilled system contact editor. save is the usual entry point: it loads
 * the card image with Glide into a temp file and then opens the editor with or without that photo.
 * Card item values keep their parts separated by "%%". Single-value fields turn each "%%" into a
 * space, while addresses are split on it into street, city, postcode, region and country.
 * contactExists separately checks whether a phone number is already known to the contacts
 * provider.
 */
package me.brivira.sendeeapp.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.TintContextWrapper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.StructuredName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.brivira.sendeeapp.FolderManager;
import me.brivira.sendeeapp.activity.MyCardsPagerActivity;
import me.brivira.sendeeapp.glide.FileTarget;
import me.brivira.sendeeapp.model.Card;
import me.brivira.sendeeapp.model.CardFieldMainType;
import me.brivira.sendeeapp.model.CardFieldSubType;
import me.brivira.sendeeapp.model.CardFieldType;
import me.brivira.sendeeapp.model.CardItem;

/**
 * Holds only static helpers and no fields. The only thing its methods share is the temp folder,
 * which receives both downloaded photos and written .vcf files.
 */
public abstract class ContactUtil {

	/**
	 * Returns true when the phone lookup for the number yields at least one row, and false
	 * otherwise.
	 */
	public static boolean contactExists(Context context, String number) {
		boolean isExist = false;
		// The number is URI-encoded and appended to the lookup filter URI, so characters such as
		// '+' or '#' stay part of the path segment.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] mPhoneNumberProjection = { PhoneLookup._ID,
				PhoneLookup.NUMBER };
		Cursor cur = context.getContentResolver().query(uri,
				mPhoneNumberProjection, null, null, null);
		try {
			if (cur.moveToFirst()) {
				isExist = true;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return isExist;
	}

	/**
	 * Runs asynchronously: the method returns at once, and the contact editor is opened later from
	 * a Glide callback on either success or failure.
	 */
	public static void save(final Context context, final Card card) {
		File dir = new File(FolderManager.getTempFolderPath(context));
		// don't forget to make the directory
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name comes from the current time in milliseconds, so repeated saves write new files
		// instead of overwriting one.
		final File file = new File(dir, System.currentTimeMillis() + ".png");
		// The card's image500 is center-cropped and delivered as an 800x800 bitmap to a FileTarget
		// aimed at that temp file.
		Glide.with(context).asBitmap().load(card.getImage500()).centerCrop()
				.listener(new RequestListener<Bitmap>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
						addContactInEditor(context, card);
						return false;
					}

					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
						return false;
					}
				})
				.into(new FileTarget(file, 800, 800) {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						// The parent handler runs first, and only then is the file checked. If no
						// file exists afterwards, the contact is offered without a photo.
						super.onResourceReady(resource, transition);
						if (file.exists()) {
							addContactInEditor(context, card, file);
						} else {
							addContactInEditor(context, card);
						}
					}
				});
	}


	/**
	 * Only the first photo argument is used. With no photo, the result is exactly what
	 * generateVCard's writer produces.
	 */
	public static String generateVCardString(Context context, Card card, File... photo) {
		VCard vcard = generateVCard(context, card);
		String vcardString = vcard.write();

		// An empty file (a user without a photo downloads an empty body) adds no photo.
		if (photo != null && photo.length != 0 && photo[0].length() > 0) {
			String photoPrefix = "PHOTO;ENCODING=B;TYPE=JPEG:";
			// The photo property is spliced in just before the final END:VCARD, so it ends up
			// inside the card body.
			int end_vCard = vcardString.lastIndexOf("END:VCARD");
			String vcardBody = vcardString.substring(0, end_vCard);
			String vcardEnd = vcardString.substring(end_vCard); // END:VCARD etc.
			String pictureString = FileUtil.toBase64(photo[0]);
			int size = pictureString.length();
			// toBase64 uses Base64.DEFAULT, which ends its output with a newline. That last
			// character is dropped here, and then every inner line break is removed so the photo
			// value becomes one unbroken line. A single CRLF then closes the property before
			// END:VCARD.
			pictureString = pictureString.substring(0, size-1);
			pictureString = pictureString.replaceAll("\\s+","");
			pictureString += "\r\n";
			vcardString = vcardBody + photoPrefix + pictureString + vcardEnd;
		} // end if (photo != null)

		return vcardString;
	}

	/**
	 * Builds the vCard without touching the context. Given and family names come from slots 0 and
	 * 1 of getSeparatedName, and a null slot leaves that name part unset.
	 */
	public static VCard generateVCard(Context context, Card card) {

		VCard vcard = new VCard();

		vcard.setVersion(VCardVersion.V3_0);
		StructuredName n = new StructuredName();
		String[] names = card.getSeparatedName();
		String name = names[0];
		if (name != null) {
			n.setGiven(name);
		}
		name = names[1];
		if (name != null) {
			n.setFamily(name);
		}

		// The formatted name is the card's full name, set independently of the structured parts
		// above.
		vcard.setFormattedName(card.getFullName());
		vcard.setStructuredName(n);

		List<CardItem> items = card.getItems();

		for (CardItem item : items) {
			// Only items visible by default go into the vCard. addContact and addContactInEditor export
			// every item.
			if (!item.isVisibleByDefault()) {
				continue;
			}
			// Items whose data type maps to no known field type are skipped, as are main types
			// that the switch does not list.
			CardFieldType type = CardFieldMainType.get(item.getDataType());
			if (type == null) {
				continue;
			}
			final CardFieldMainType cardFieldMainType = type.getCardFieldMainType();
			final CardFieldSubType cardFieldSubType = type.getCardFieldSubType();
			// JOB adds a title, but COMPANY sets the organization, so with several company items
			// the last one processed is the one that stays.
			switch (cardFieldMainType) {
				case JOB:
					vcard.addTitle(item.getValue().replace("%%", " "));
					break;
				case COMPANY:
					vcard.setOrganization(item.getValue().replace("%%", " "));
					break;
				case PHONE_NUMBERS:
					// Only the WORK and HOME subtypes get a type parameter; any other subtype is
					// written as a plain number. The same rule applies to emails below.
					if (cardFieldSubType.equals(CardFieldSubType.WORK_PHONE)) {
						vcard.addTelephoneNumber(item.getValue().replace("%%", " "), TelephoneType.WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_PHONE)) {
						vcard.addTelephoneNumber(item.getValue().replace("%%", " "), TelephoneType.HOME);
					} else {
						vcard.addTelephoneNumber(item.getValue().replace("%%", " "));
					}
					break;
				case EMAIL:
					if (cardFieldSubType.equals(CardFieldSubType.WORK_EMAIL)) {
						vcard.addEmail(item.getValue().replace("%%", " "), EmailType.WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_EMAIL)) {
						vcard.addEmail(item.getValue().replace("%%", " "), EmailType.HOME);
					} else {
						vcard.addEmail(item.getValue().replace("%%", " "));
					}
					break;
				case ADDRESS:
					Address addr = new Address();
					// Address parts have fixed positions: 0 street, 1 locality, 2 postal code, 3
					// region, 4 country. For example, "Main St 1%%Berlin%%10115" sets street,
					// locality and postal code and leaves region and country unset. split drops
					// trailing empty parts, which is why each index is guarded by a length check.
					final String[] addressItems = item.getValue().split("%%");
					if (addressItems.length != 0) {
						if (!addressItems[0].equalsIgnoreCase("")) {
							addr.setStreetAddress(addressItems[0]);
						}
						if (addressItems.length >= 2 && !addressItems[1].equalsIgnoreCase("")) {
							addr.setLocality(addressItems[1]);
						}

						if (addressItems.length >= 4 && !addressItems[3].equalsIgnoreCase("")) {
							addr.setRegion(addressItems[3]);
						}

						if (addressItems.length >= 3 && !addressItems[2].equalsIgnoreCase("")) {
							addr.setPostalCode(addressItems[2]);
						}
						if (addressItems.length >= 5 && !addressItems[4].equalsIgnoreCase("")) {
							addr.setCountry(addressItems[4]);
						}
					}
					// The address is added even when every part is empty. An empty value splits
					// into a single empty string, so nothing gets set on it.
					vcard.addAddress(addr);
					break;
				// Social links and plain URLs both end up as URL properties with no way to tell
				// them apart.
				case SOCIAL:
					vcard.addUrl(item.getValue().replace("%%", " "));
					break;
				case URL:
					vcard.addUrl(item.getValue().replace("%%", " "));
					break;
			}
		}
		if (card.getComment() != null) {
			vcard.addNote(card.getComment());
		}
		return vcard;
	}

	/**
	 * Writes the given vCard to a new timestamped .vcf in the temp folder. On IOException the
	 * trace is printed and the same File object is still returned.
	 */
	public static File generateVCardFile(Context context, VCard vCard) {
		File dir = new File(FolderManager.getTempFolderPath(context));
		// don't forget to make the directory
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File vcffile = new File(dir, System.currentTimeMillis() + ".vcf");
		try {
			vCard.write(vcffile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return vcffile;
	}

	/**
	 * Inserts the contact directly in one applyBatch call, without showing any UI. Unlike
	 * generateVCard, it exports every item regardless of default visibility. Unlike the editor
	 * path, the note gets no prefix.
	 */
	public static void addContact(Context context, Card card, File... photo) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		List<CardItem> items = card.getItems();
		int rawContactInsertIndex = ops.size(); // Указываем порядковый номер операции, чтобы обратиться к ней в аргументе withValueBackReference

		// This raw-contact insert has no account type or name, and it must stay the first
		// operation. Every data row below back-references index 0 to receive the new raw contact
		// id.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID,
								rawContactInsertIndex);
		builder.withValue(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, card.getFullName());
		ops.add(builder.build());

		if (card.getComment() != null) {
			builder =
					ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
									rawContactInsertIndex);
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, card.getComment());
			ops.add(builder.build());
		}

		// The photo bytes are read from the first file. fileToByteArray returns null if reading
		// fails.
		if (photo != null && photo.length > 0) {
			builder =
					ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
									rawContactInsertIndex);
			builder.withValue(
					ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			builder.withValue(
					ContactsContract.CommonDataKinds.Photo.PHOTO,
					FileUtil.fileToByteArray(photo[0]));
			ops.add(builder.build());
		}

		for (CardItem item : items) {
			CardFieldType type = CardFieldMainType.get(item.getDataType());
			if (type == null) {
				continue;
			}
			CardFieldMainType cardFieldMainType = type.getCardFieldMainType();
			CardFieldSubType cardFieldSubType = type.getCardFieldSubType();
			// Each JOB and each COMPANY item becomes its own Organization row here; the editor
			// path pairs them instead.
			switch (cardFieldMainType) {
				case JOB:
					builder =
							ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											Organization.RAW_CONTACT_ID,
											rawContactInsertIndex);
					builder.withValue(
							ContactsContract.Data.MIMETYPE,
							Organization.CONTENT_ITEM_TYPE);
					builder.withValue(
							Organization.TITLE,
							item.getValue().replace("%%", " "));
					ops.add(builder.build());
					break;
				case COMPANY:
					builder =
							ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											Organization.RAW_CONTACT_ID,
											rawContactInsertIndex);
					builder.withValue(
							ContactsContract.Data.MIMETYPE,
							Organization.CONTENT_ITEM_TYPE);
					builder.withValue(
							Organization.COMPANY,
							item.getValue().replace("%%", " "));
					ops.add(builder.build());
					break;
				case PHONE_NUMBERS:

					builder =
							ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											Phone.RAW_CONTACT_ID,
											rawContactInsertIndex);
					builder.withValue(
							ContactsContract.Data.MIMETYPE,
							Phone.CONTENT_ITEM_TYPE);
					builder.withValue(Phone.NUMBER, item.getValue().replace("%%", " "));
					// A phone or email with a subtype other than work or home gets no TYPE column.
					if (cardFieldSubType.equals(CardFieldSubType.WORK_PHONE)) {
						builder.withValue(Phone.TYPE, Phone.TYPE_WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_PHONE)) {
						builder.withValue(Phone.TYPE, Phone.TYPE_HOME);
					}
					ops.add(builder.build());
					break;
				case EMAIL:
					builder =
							ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											Email.RAW_CONTACT_ID,
											rawContactInsertIndex);
					builder.withValue(
							ContactsContract.Data.MIMETYPE,
							Email.CONTENT_ITEM_TYPE);
					builder.withValue(Email.DATA, item.getValue().replace("%%", " "));
					if (cardFieldSubType.equals(CardFieldSubType.WORK_EMAIL)) {
						builder.withValue(Email.TYPE, Email.TYPE_WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_EMAIL)) {
						builder.withValue(Email.TYPE, Email.TYPE_HOME);
					}
					ops.add(builder.build());
					break;
				case ADDRESS:
					builder =
							ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											StructuredPostal.RAW_CONTACT_ID,
											rawContactInsertIndex);
					builder.withValue(
							ContactsContract.Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE);
					// The address is stored only as one formatted string, with "%%" replaced by
					// spaces. For example, "Main St 1%%Berlin%%10115" becomes "Main St 1 Berlin
					// 10115".
					builder.withValue(StructuredPostal.FORMATTED_ADDRESS, item.getValue().replace("%%", " "));
					if (cardFieldSubType.equals(CardFieldSubType.WORK_ADDRESS)) {
						builder.withValue(Email.TYPE, StructuredPostal.TYPE_WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_ADDRESS)) {
						builder.withValue(Email.TYPE, StructuredPostal.TYPE_HOME);
					}
					ops.add(builder.build());
					break;
				// URL and SOCIAL share this branch, and both become website rows.
				case URL:
				case SOCIAL:
					builder =
							ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											Website.RAW_CONTACT_ID,
											rawContactInsertIndex);
					builder.withValue(
							ContactsContract.Data.MIMETYPE,
							Website.CONTENT_ITEM_TYPE);
					builder.withValue(Website.URL, item.getValue().replace("%%", " "));
					ops.add(builder.build());
					break;
			}
		}
		// Any failure of the batch is only printed. The method gives the caller no result either
		// way.
		try {
			ContentResolver cr = context.getContentResolver();
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system contact editor prefilled with the card's data instead of writing it
	 * directly. The user confirms the save there.
	 */
	public static void addContactInEditor(Context context, Card card, File... photo) {
		final ArrayList<ContentValues> arrayList = new ArrayList<ContentValues>();
		List<CardItem> items = card.getItems();

		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, card.getFullName());
		arrayList.add(name);

		if (card.getComment() != null) {
			ContentValues note = new ContentValues();
			// The editor note is the app label and the card's formatted date on one line, followed
			// by the comment on the next.
			String comment = "SendeeApp / " + card.getFormattedDate() + "\n" + card.getComment();
			note.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			note.put(ContactsContract.CommonDataKinds.Note.NOTE, comment);
			arrayList.add(note);
		}

		if (photo != null && photo.length > 0) {
			ContentValues pictureImage = new ContentValues();
			pictureImage.put(
					ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			pictureImage.put(
					ContactsContract.CommonDataKinds.Photo.PHOTO,
					FileUtil.fileToByteArray(photo[0]));
			arrayList.add(pictureImage);
		}

		// Collects JOB and COMPANY values so that titles and companies can be paired into shared
		// Organization rows once the loop is done.
		final ArrayList<CompanyWrapper> companyWrapper = new ArrayList<>();

		for (CardItem item : items) {
			CardFieldType type = CardFieldMainType.get(item.getDataType());
			if (type == null) {
				continue;
			}
			final CardFieldMainType cardFieldMainType = type.getCardFieldMainType();
			final CardFieldSubType cardFieldSubType = type.getCardFieldSubType();
			switch (cardFieldMainType) {
				case JOB:
					insertCompanyPart(companyWrapper, cardFieldMainType, item.getValue().replace("%%", " "));
					break;
				case COMPANY:
					insertCompanyPart(companyWrapper, cardFieldMainType, item.getValue().replace("%%", " "));
					break;
				case PHONE_NUMBERS:
					ContentValues phoneNum = new ContentValues();
					phoneNum.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
					phoneNum.put(Phone.NUMBER, item.getValue().replace("%%", " "));
					if (cardFieldSubType.equals(CardFieldSubType.WORK_PHONE)) {
						phoneNum.put(Phone.TYPE, Phone.TYPE_WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_PHONE)) {
						phoneNum.put(Phone.TYPE, Phone.TYPE_HOME);
					}
					arrayList.add(phoneNum);
					break;
				case EMAIL:
					ContentValues emailNum = new ContentValues();
					emailNum.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
					emailNum.put(Email.DATA, item.getValue().replace("%%", " "));
					if (cardFieldSubType.equals(CardFieldSubType.WORK_EMAIL)) {
						emailNum.put(Email.TYPE, Email.TYPE_WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_EMAIL)) {
						emailNum.put(Email.TYPE, Email.TYPE_HOME);
					}
					arrayList.add(emailNum);
					break;
				case ADDRESS:
					ContentValues address = new ContentValues();
					// Same positional split as in generateVCard, but the parts go into separate
					// street, city, postcode, region and country columns.
					final String[] addressItems = item.getValue().split("%%");
					address.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
					if (addressItems.length != 0) {
						if (!addressItems[0].equalsIgnoreCase("")) {
							address.put(StructuredPostal.STREET, addressItems[0]);
						}
						if (addressItems.length >= 2 && !addressItems[1].equalsIgnoreCase("")) {
							address.put(StructuredPostal.CITY, addressItems[1]);
						}
						if (addressItems.length >= 4 && !addressItems[3].equalsIgnoreCase("")) {
							address.put(StructuredPostal.REGION, addressItems[3]);
						}
						if (addressItems.length >= 3 && !addressItems[2].equalsIgnoreCase("")) {
							address.put(StructuredPostal.POSTCODE, addressItems[2]);
						}
						if (addressItems.length >= 5 && !addressItems[4].equalsIgnoreCase("")) {
							address.put(StructuredPostal.COUNTRY, addressItems[4]);
						}
					}
					// Here the address also gets a work or home type when the subtype says so.
					if (cardFieldSubType.equals(CardFieldSubType.WORK_ADDRESS)) {
						address.put(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
					} else if (cardFieldSubType.equals(CardFieldSubType.HOME_ADDRESS)) {
						address.put(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME);
					}
					arrayList.add(address);
					break;
				case SOCIAL:
					ContentValues website = new ContentValues();
					website.put(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
					website.put(Website.DATA, item.getValue().replace("%%", " "));
					arrayList.add(website);
					break;
				case URL:
					ContentValues url = new ContentValues();
					url.put(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
					url.put(Website.DATA, item.getValue().replace("%%", " "));
					arrayList.add(url);
					break;
			}
		}

		// Each wrapper becomes one Organization row. A slot that was never filled is put as null.
		for (CompanyWrapper c : companyWrapper) {
			ContentValues companyContentValues = new ContentValues();
			companyContentValues.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			companyContentValues.put(Organization.COMPANY, c.company);
			companyContentValues.put(Organization.TITLE, c.job);
			arrayList.add(companyContentValues);
		}

		String fullName = card.getFullName();

		// The name is sent both as the NAME extra and as the StructuredName row inside the DATA
		// list.
		Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName);
		intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, arrayList);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		// A context that is a TintContextWrapper is unwrapped to its base, and that base is cast
		// to Activity. Any other context that is not an Activity starts nothing.
		if (context instanceof TintContextWrapper) {
			Activity activity = (Activity) ((TintContextWrapper) context).getBaseContext();
			// Starting for result with CARD_SAVED_REQUEST_CODE lets the calling activity react
			// when the editor returns.
			activity.startActivityForResult(intent, MyCardsPagerActivity.CARD_SAVED_REQUEST_CODE);
		} else if (context instanceof Activity) {
			Activity activity = (Activity) context;
			activity.startActivityForResult(intent, MyCardsPagerActivity.CARD_SAVED_REQUEST_CODE);
		}
	}

	/**
	 * Nothing happens when the list is null. The method is only called with JOB or COMPANY values.
	 */
	private static void insertCompanyPart(ArrayList<CompanyWrapper> companyWrapper, CardFieldMainType cardFieldMainType, String value) {
		// fill the first wrapper whose slot for this type is still empty, otherwise start a new wrapper
		if (companyWrapper != null) {
			boolean isNewInsert = false;
			for (CompanyWrapper w : companyWrapper) {
				if (cardFieldMainType.equals(CardFieldMainType.COMPANY) && w.company == null) {
					w.company = value;
					isNewInsert = true;
					break;
				}
				if (cardFieldMainType.equals(CardFieldMainType.JOB) && w.job == null) {
					w.job = value;
					isNewInsert = true;
					break;
				}
			}
			// For example, JOB "Dev", COMPANY "Acme", JOB "CTO" gives first {job Dev}, then {Acme,
			// Dev}, and finally a second wrapper {job CTO}, because the first wrapper's job slot
			// was already taken.
			if (!isNewInsert) {
				CompanyWrapper w = new CompanyWrapper();
				if (cardFieldMainType.equals(CardFieldMainType.COMPANY)) {
					w.company = value;
				}
				if (cardFieldMainType.equals(CardFieldMainType.JOB)) {
					w.job = value;
				}
				companyWrapper.add(w);
			}
		}
	}

	/**
	 * Holds one Organization pairing, where either side may stay null if the card had fewer items
	 * of that kind.
	 */
	static class CompanyWrapper {
		public String company;
		public String job;
	}
}
