/*
 * Registers this device or a user account with the remote service as a Service record, and also
 * signs services out, lists a service's activated devices and looks up the service names offered
 * for a login, each through an HttpRequestHelper XML request. registerDevice and registerUniversal
 * build their request bodies and hand them to executeServiceRequest. That method attaches SAX
 * listeners to the response, sends the request, turns the captured values into a Service, saves it
 * and adds it to the ServiceRepository. Both registration paths hold one shared lock, and each
 * first returns an existing repository entry of the matching account type.
 */
package com.evsanor.pressreader.android.core.auth;

import android.sax.Element;
import android.text.TextUtils;

import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.core.MutableRef;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRepository;
import com.evsanor.pressreader.android.core.auth.conflict.AccountSettingsMigrator;
import com.evsanor.pressreader.android.core.config.AppSettings;
import com.evsanor.pressreader.android.core.config.DeviceIdentifier;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.core.net.AuthService;
import com.evsanor.pressreader.android.core.net.BaseUrlLoader;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.exception.InvalidResponseException;
import com.evsanor.pressreader.android.core.net.exception.ResponseException;
import com.evsanor.pressreader.android.core.servicedb.ServiceDao;
import com.evsanor.pressreader.android.devicemanagement.model.AccountDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceAuthorizationManager {

	private final AppSettings preferences;
	private final DeviceIdentifier credentials;
	private final ServiceRepository serviceRepository;
	private final AccountSettingsMigrator sessionManager;
	
	/**
	 * Sent as the client-name of every device registration and passed to executeServiceRequest as
	 * that Service's client name.
	 */
	private final String deviceName = "My Phone";
	/**
	 * Held by registerDevice and registerUniversal so that each caller's repository lookup and the
	 * registration after it run as one step; two concurrent calls cannot both miss the lookup and
	 * both register.
	 */
	private final Object lock = new Object();

	public DeviceAuthorizationManager(AppSettings preferences, DeviceIdentifier credentials,
									  ServiceRepository serviceRepository, AccountSettingsMigrator sessionManager) {
		this.preferences = preferences;
		this.credentials = credentials;
		this.serviceRepository = serviceRepository;
		this.sessionManager = sessionManager;
	}

	/**
	 * Parses the registration response into a new Service. The caller's url arrives here as
	 * accountId, goes to requestWithUrl as its second argument and is passed to Service.create.
	 * Throws InvalidResponseException when the response lacks an activation number or a service
	 * URL.
	 */
	private Service executeServiceRequest(final String accountId, final String clientName,
			final HttpRequestHelper serviceRequest, final Service.AccountType accountType)
			throws InvalidResponseException {

		// Each value is held in a MutableRef because the listener lambdas below can only capture
		// effectively final locals.
		final MutableRef<String> activationNumber = new MutableRef<>();
		final MutableRef<String> activationDeviceId = new MutableRef<>();
		final MutableRef<String> serviceUrl = new MutableRef<>();
		final MutableRef<String> baseAppUrl = new MutableRef<>();
		final MutableRef<String> serviceName = new MutableRef<>();
		final MutableRef<String> displayServiceName = new MutableRef<>();
		final MutableRef<String> userName = new MutableRef<>();
		final MutableRef<String> firstName = new MutableRef<>();
		final MutableRef<String> lastName = new MutableRef<>();
		final MutableRef<String> logonName = new MutableRef<>();
		final MutableRef<String> profilePhotoUrl = new MutableRef<>();
		final MutableRef<String> accountNumber = new MutableRef<>();
		final MutableRef<String> internalRefNumber = new MutableRef<>();

		final Element response = serviceRequest.getResponseElement();

		// The listeners must be attached before the request is sent, since they fire while the
		// response is parsed inside requestWithUrl.
		response.getChild("activation-number").setEndTextElementListener(body -> activationNumber.value = body);
		response.getChild("activation-id").setEndTextElementListener(body -> activationDeviceId.value = body);
		response.getChild("service-url").setEndTextElementListener(body -> serviceUrl.value = body);
		response.getChild("baseapplication-url").setEndTextElementListener(body -> baseAppUrl.value = body);
		response.getChild("service-name").setEndTextElementListener(body -> serviceName.value = body);
		response.getChild("display-service-name").setEndTextElementListener(body -> displayServiceName.value = body);
		// user-name can appear both at the top level and inside user-profile; both listeners write
		// the same ref, so whichever element ends later in the response wins.
		response.getChild("user-name").setEndTextElementListener(body -> userName.value = body);

		Element userProfile = response.getChild("user-profile");
		userProfile.getChild("first-name").setEndTextElementListener(body -> firstName.value = body);
		userProfile.getChild("last-name").setEndTextElementListener(body -> lastName.value = body);
		userProfile.getChild("user-name").setEndTextElementListener(body -> userName.value = body);
		userProfile.getChild("logon-name").setEndTextElementListener(body -> logonName.value = body);
		userProfile.getChild("profile-photo-url").setEndTextElementListener(body -> profilePhotoUrl.value = body);
		userProfile.getChild("account-number").setEndTextElementListener(body -> accountNumber.value = body);
		userProfile.getChild("internal-ref-number").setEndTextElementListener(body -> internalRefNumber.value = body);

		serviceRequest.requestWithUrl(null, accountId);

		// Only these two values are required; every other field may stay null and is passed to
		// Service.create as null.
		if (activationNumber.value == null || serviceUrl.value == null) {
			throw new InvalidResponseException();
		}

		// -1 is the default that parseLongOrDefault is given for the account number.
		Service service = Service.create(
				Values.parseLongOrDefault(accountNumber.value, -1L), serviceName.value, displayServiceName.value,
				clientName, serviceUrl.value, baseAppUrl.value, userName.value, activationNumber.value,
				accountType, activationDeviceId.value, accountId, logonName.value, firstName.value,
				lastName.value, profilePhotoUrl.value, internalRefNumber.value);

		// The id returned by saveService is set on the Service before the migrator or the
		// repository receive it.
		long id = ServiceDao.saveService(service);
		service.setId(id);

		// A non-empty url marks the service offline; activateDefaultService passes null, so on
		// that path setOffline is never called.
		if(!TextUtils.isEmpty(accountId)) {
			service.setOffline(true);
		}

		// The Service's accountId is replaced with the value that BaseUrlLoader fetches for it.
		String url = BaseUrlLoader.fetchBaseUrl(service);
		service.setAccountId(url);

		// The migrator is pointed at the new service before migrateIfNeeded runs. The service
		// reaches the repository only after migration and after the device id is saved.
		sessionManager.setTargetService(service);
		sessionManager.migrateIfNeeded();
		credentials.saveDeviceId();
		serviceRepository.addService(service);
		return service;
	}

	/**
	 * Authentication block with no extra elements, used by getServiceNames.
	 */
	private String buildAuthXml(String userName, String userPassword, String clientName) {
		return buildAuthXmlWithSuffix(userName, userPassword, clientName, "");
	}

	/**
	 * The user name is trimmed and encoded, while the password is encoded untrimmed. suffix goes
	 * in verbatim just before the closing authentication tag, and client-name follows that tag.
	 * Example: suffix "<signature>s</signature>" ends as
	 * ...</device-username><signature>s</signature></authentication><client-name>...
	 */
	private String buildAuthXmlWithSuffix(String userName, String userPassword, String clientName, String suffix) {
		return "<authentication><user-name>" + TextUtils.htmlEncode(userName.trim())
				+ "</user-name><user-password>" + TextUtils.htmlEncode(userPassword)
				+ "</user-password><client-number>" + credentials.hashCodeOfDeviceId()
				+ "</client-number><device-username>" + TextUtils.htmlEncode(credentials.getPrefixedDeviceId())
				+ "</device-username>" + suffix + "</authentication><client-name>" + TextUtils.htmlEncode(clientName)
				+ "</client-name>";
	}

	/**
	 * Registers the device under DeviceIdentifier's service name with a null url, so
	 * requestWithUrl gets null for both arguments.
	 */
	public Service activateDefaultService() throws InvalidResponseException, ResponseException {
		return registerDevice(null, credentials.getServiceName());
	}

	/**
	 * Returns the repository's existing Service of that name if it is a device account; otherwise
	 * it posts register-device until a request succeeds. A 206 ResponseException retries, any
	 * other status propagates, and the loop ends in InvalidResponseException once the counter
	 * reaches 5.
	 */
	public Service registerDevice(String url, String serviceName) throws InvalidResponseException, ResponseException {

		synchronized (lock) {

			Service service = serviceRepository.findByName(serviceName);
			if(service != null && service.isDeviceAccount()){
				return service;

			} else {

				// The counter is only advanced by the device id resolution after a 206 response
				for (int i = 0; i < 5; ) {

					final HttpRequestHelper serviceRequest = new HttpRequestHelper("register-device");
					// A saved activationDeviceId is removed before the request is sent, so it goes
					// out in this attempt only, whether or not that attempt succeeds.
					String deviceId = preferences.getPreferences().getString("activationDeviceId", null);

					if(!TextUtils.isEmpty(deviceId))
						preferences.getPreferences().edit().remove("activationDeviceId").apply();

					StringBuilder body = new StringBuilder();
					body.append("<service-name>");
					body.append(TextUtils.htmlEncode(serviceName));
					body.append("</service-name>");

					body.append("<authentication>");
					body.append("<user-name>");
					body.append(TextUtils.htmlEncode(credentials.getPrefixedDeviceId()));
					body.append("</user-name>");
					body.append("<user-password>");
					body.append(TextUtils.htmlEncode(credentials.getHashedDeviceId()));
					body.append("</user-password>");
					body.append("<client-number>");
					body.append(credentials.hashCodeOfDeviceId());
					body.append("</client-number>");
					body.append("<device-id>");
					body.append(TextUtils.htmlEncode(credentials.getDeviceId()));
					body.append("</device-id>");
					if(!TextUtils.isEmpty(deviceId)) {
						body.append("<activation-device-id>");
						body.append(TextUtils.htmlEncode(deviceId));
						body.append("</activation-device-id>");
					}
					body.append("<advertising-id>" + credentials.getAdvertisingId() + "</advertising-id>");
					body.append("<vendor-id>" + credentials.getAndroidId() + "</vendor-id>");
					body.append("</authentication>");
					body.append("<client-name>").append(deviceName).append("</client-name>");
					body.append("<resend-issues>0</resend-issues>");

					serviceRequest.setExtraContent(body.toString());

					try {
						return executeServiceRequest(url, deviceName, serviceRequest, Service.AccountType.DeviceAccount);

					} catch (ResponseException e) {

						// Example: if resolveDeviceId returns 5, the loop ends and the
						// InvalidResponseException below is thrown. A smaller value repeats the
						// request with a freshly built body and a fresh read of the preference.
						if (e.getStatusCode() == 206) {
							i = credentials.resolveDeviceId();
							continue;

						} else throw e;
					}
				}

				throw new InvalidResponseException();
			}
		}
	}

	/**
	 * Returns the existing Service of that name if it is a registered user. Otherwise it sends a
	 * single universal-register request, with no retry, carrying the credentials and any non-null
	 * social fields.
	 */
	public Service registerUniversal(String url, String serviceName, String userName, String userPassword,
									 String clientName, String socialIdentifier, String signature, String signatureTimestamp,
									 String socialData) throws InvalidResponseException {

		synchronized (lock) {

			Service service = serviceRepository.findByName(serviceName);
			if(service != null && service.isRegisteredUser()){
				return service;

			} else {

				// Non-null options are appended in this fixed order and placed inside the
				// authentication block through the suffix argument; with all four null the block
				// matches buildAuthXml's.
				String options = "";
				if (socialIdentifier != null)
					options += "<social-identifier>" + socialIdentifier + "</social-identifier>";
				if (signature != null)
					options += "<signature>" + signature + "</signature>";
				if (signatureTimestamp != null)
					options += "<signature-timestamp>" + signatureTimestamp + "</signature-timestamp>";
				if (socialData != null)
					options += "<social-data>" + socialData + "</social-data>";

				String xml = "<service-name>" + TextUtils.htmlEncode(serviceName)
						+ "</service-name>"
						+ buildAuthXmlWithSuffix(userName, userPassword, clientName, options)
						+ "<resend-issues>0</resend-issues>"
						+ "<advertising-id>" + credentials.getAdvertisingId() + "</advertising-id>"
						+ "<vendor-id>" + credentials.getAndroidId() + "</vendor-id>";

				final HttpRequestHelper serviceRequest = new HttpRequestHelper("universal-register");
				serviceRequest.setRequireService(false);
				serviceRequest.setExtraContent(xml);

				return executeServiceRequest(url, clientName, serviceRequest, Service.AccountType.RegisteredUser);
			}
		}
	}

	/**
	 * Sends an unregister request for the given activation and client numbers and leaves the
	 * repository untouched, unlike signOut. When userName is null, the service's subscriber id is
	 * used if it is non-empty, otherwise its fallback name.
	 */
	public void unregister(Service service, String activationNumber, String clientNumber, String userName) {

		final HttpRequestHelper serviceRequest = new HttpRequestHelper("unregister");
		serviceRequest.setRequireService(false);

		if (userName == null)
			if (service.getSubscriberId() != null && !service.getSubscriberId().isEmpty())
				userName = service.getSubscriberId();
			else userName = service.getFallbackName();

		final String body = String.format("<service-name>%s</service-name><authentication><user-name>%s</user-name><activation-number>%s</activation-number><client-number>%s</client-number></authentication>",
				service.name, userName, activationNumber, clientNumber);

		serviceRequest.setExtraContent(body);
		serviceRequest.request(service);
	}

	public void deauthorize(Service service) {
		signOut(service, true);
	}

	/**
	 * Does nothing for a null service. For a device account, the token from AuthService is first
	 * handed to the migrator as its user name, and a TokenRetrievalException is only printed. Any
	 * failure of the unregister request is printed as well. The finally block logs and removes the
	 * service from the repository by name in every case, passing setRead through.
	 */
	public void signOut(Service service, boolean setRead) {

		if (service != null) {

			try{
				if (service.isDeviceAccount()) {

					String token = AuthService.getToken(service);
					sessionManager.setUserName(token);
				}
			} catch (AuthService.TokenRetrievalException e){
				e.printStackTrace();
			}

			try {
				HttpRequestHelper serviceRequest = new HttpRequestHelper("unregister");
				serviceRequest.request(service);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Logger.log("DeviceAuthorizationManager", "deauthorize | service == " + service.toString());

				serviceRepository.removeService(service.getName(), setRead );
			}
		}
	}

	/**
	 * Builds one AccountDevice per activation element from its attributes while the
	 * get-activations response is parsed inside request(service). The list is returned after that
	 * call and is empty when no activation elements arrive. last-active-at and created-at must be
	 * integer strings; a missing or non-numeric value makes Integer.parseInt throw
	 * NumberFormatException from the listener.
	 */
	public List<AccountDevice> getAccountDevices(Service service) {

		final HttpRequestHelper serviceRequest = new HttpRequestHelper("get-activations");
		Element activation = serviceRequest.getResponseElement().getChild("activation");

		final List<AccountDevice> accountDevices = new ArrayList<>();

		activation.setStartElementListener(attrs -> {

			String activationNumber = attrs.getValue("activation-number");
			String clientNumber = attrs.getValue("client-number");
			String clientName = attrs.getValue("client-name");

			int lastActiveAt = Integer.parseInt(attrs.getValue("last-active-at"));
			int createdAt = Integer.parseInt(attrs.getValue("created-at"));

			accountDevices.add(new AccountDevice(activationNumber, clientNumber, clientName, lastActiveAt,
					createdAt));

		});

		serviceRequest.request(service);
		return accountDevices;
	}

	/**
	 * Posts the login credentials to universal-register and maps each returned service name to its
	 * display name, falling back to the name itself when the display-service-name attribute is
	 * empty or absent. Returns null when no names arrive and the single-entry map unchanged. Two
	 * or more names come back as a LinkedHashMap ordered by display name, ignoring case.
	 */
	public HashMap<String, String> getServiceNames(String url, String userName, String userPassword, String clientName) {

		final HashMap<String, String> serviceNames = new HashMap<>(1);

		final HttpRequestHelper serviceRequest = new HttpRequestHelper("universal-register");
		serviceRequest.setRequireService(false);

		serviceRequest.setExtraContent(buildAuthXml(userName, userPassword, clientName)
				+ "<resend-issues>0</resend-issues>");

		final MutableRef<String> displayServiceName = new MutableRef<>();
		Element serviceNames_element = serviceRequest.getResponseElement().getChild("service-name");
		// The attribute is read at the element's start and used at its end, so each service-name
		// pairs with its own attribute. Attributes.getValue returns null when the attribute is
		// absent, which clears any earlier value.
		serviceNames_element.setStartElementListener(attrs -> displayServiceName.value = attrs.getValue("display-service-name"));

		serviceNames_element.setEndTextElementListener(body -> {
            // Empty names are skipped, and a repeated name overwrites the earlier entry.
            if(!TextUtils.isEmpty(body))
                serviceNames.put(body, TextUtils.isEmpty(displayServiceName.value) ? body : displayServiceName.value);
        });

		serviceRequest.requestWithUrl(null, url);
		
		if (serviceNames.isEmpty())
			return null;

		else if (serviceNames.size() == 1)
			return serviceNames;

		else {

			List<Map.Entry<String, String>> serviceNamesEntries = new LinkedList<Map.Entry<String, String>>(serviceNames.entrySet());
			// Example: {"x":"alpha","y":"Beta"} orders x before y; a case-sensitive compare would
			// put "Beta" first because 'B' sorts before 'a'.
			Collections.sort(serviceNamesEntries, (entry1, entry2) -> entry1.getValue().compareToIgnoreCase(entry2.getValue()));

			// The LinkedHashMap keeps the sorted insertion order, which a HashMap would lose.
			LinkedHashMap<String, String> orderedServiceNames = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> entry : serviceNamesEntries)
				orderedServiceNames.put(entry.getKey(), entry.getValue());

			return orderedServiceNames;
		}
	}
}
