/*
 * Runs the key access exchange over a CryptoBox: requestKey sends an ACCESS_REQ for a key id, and
 * incoming messages pass filterMessage before onMessage dispatches them. A request is checked by
 * verifyKeyShare against the key cache and the whitelist and, if allowed, answered on a Worker
 * thread with an ACCESS_RESP that carries the base64 key, signed through the CryptoBox. A response
 * is read into a SignedResponse, its signature is checked, and the key is added to the cache as an
 * external key. The cache, whitelist and configuration are the ones RiksKit passes in and also
 * uses itself.
 */
package io.norvimex.riks.box;

import io.norvimex.cryptobox.CryptoBox;
import io.norvimex.outbox.Values;
import io.norvimex.riks.keys.SymKey;
import io.norvimex.riks.keys.SymKeyCache;
import io.norvimex.security.publickeylookup.PublicKeyLookupException;
import io.norvimex.util.Worker;

import java.security.cert.CertificateException;

import org.bouncycastle.crypto.CryptoException;

class KeySharer {
	private final CryptoBox cryptobox;
	private final SymKeyCache cache;
	private final RiksWhitelist whitelist;
	private final Configuration configuration;

	KeySharer(CryptoBox cryptoBox, SymKeyCache cache, RiksWhitelist whitelist, Configuration configuration){
		this.cryptobox = cryptoBox;
		this.cache = cache;
		this.whitelist = whitelist;
		this.configuration = configuration;

		//attach incoming callback
		cryptoBox.attachInbox(this::filterMessage, (payload, options, outbox)->{
			onMessage(payload);
		});
	}
	
	void requestKey(String keyID, String receiverUid){
		// The VERSION text is the exact string filterMessage demands, so a box running this code
		// accepts the request.
		Values request = Values.init().set("ACTION", "ACCESS_REQ")
			       .set("VERSION", "0.4.0-draft1")
			    	.set("KEY_ID", keyID)
			    	.set("SENDER",cryptobox.getUID());

		cryptobox.putUsingLongTermKeys(receiverUid, request, null, null, null);
	}
	
	/** Returns true if the message is a properly formed Key Access message. */
	private boolean filterMessage(Values payload, Values options) {
		if (!payload.containsKey("VERSION")) {
			return false;
		}
		if (!payload.getString("VERSION").equals("0.4.0-draft1")) {
			return false;
		}
		if (!payload.containsKey("ACTION")) {
			return false;
		}
		if (!payload.getString("ACTION").equals("ACCESS_REQ") && !payload.getString("ACTION").equals("ACCESS_RESP")) {
			return false;
		}
		// Messages not addressed to this box's own UID are rejected even when well formed.
		if (!options.get("to").equals(cryptobox.getUID())) {
			return false;
		}
		return true;
	}
	
	/** Method for dispatching incoming payloads.  */
	private void onMessage(Values payload) {
		switch (payload.getString("ACTION")) {
			case "ACCESS_REQ":
				onRequest(payload);
				break;
			case "ACCESS_RESP":
				onResponse(payload);
				break;
		}
	}

	/** Method for handling incoming access requests. */
	private void onRequest(Values payload){
		if (!payload.containsKey("KEY_ID") || !payload.containsKey("SENDER")){
			return;
		}

		final String keyId = payload.getString("KEY_ID");
		final String sender = payload.getString("SENDER");

		// A refusal from verifyKeyShare is dropped here, so a denied requester gets no answer at
		// all; an approved share is sent on a Worker thread, so the inbox handler does not wait
		// for signing and sending.
		try {
			//verify
			verifyKeyShare(keyId, sender);

			//send async
			sendAccessRespAsync(keyId, sender);
		} catch (KeySharingException e) {
			//do nothing
		}
	}

	public void verifyKeyShare(String keyId, String sender) throws KeySharingException {
		//verify that the key exists
		if (configuration.getBoolean(Configuration.Property.KEY_RELAY_ENABLED)) {
			if (!cache.hasLocalSymKey(keyId) && !cache.hasExternalSymKey(keyId)) {
				throw new KeySharingException("Key: " + keyId + " does not exist in cache");
			}
		} else {
			if (!cache.hasLocalSymKey(keyId)) {
				throw new KeySharingException("Key: " + keyId + " does not exist in cache");
			}
		}

		//verify that the key may be shared to the requester
		boolean keyIsLocal = cache.hasLocalSymKey(keyId);
		// Local keys reach the whitelist with their namespace from the cache; external keys are
		// checked with a null namespace.
		if (keyIsLocal) {
			String namespace = cache.getNamespace(keyId);
			if (!whitelist.allowedForKey(sender, namespace, keyId)){
				throw new KeySharingException("Whitelist forbids sharing of key: " + keyId + ".");
			}
		} else {
			if (!whitelist.allowedForKey(sender, null, keyId)){
				throw new KeySharingException("Whitelist forbids sharing of key: " + keyId + ".");
			}
		}
	}

	protected void sendAccessRespAsync(String keyId, String receiver){
		Worker.submit(()->{
			sendAccessResp(keyId, receiver);
		});
	}

	protected void sendAccessResp(String keyId, String receiver){
		//retrieve key
		final SymKey key = cache.hasLocalSymKey(keyId) ? cache.getLocalSymKey(keyId) : cache.getExternalSymKey(keyId);
		final String b64Key = key.getKeyBase64();

		//create response and signer
		Response response = new Response(keyId, cryptobox.getUID(), b64Key);
		ResponseSigner signer = new ResponseSigner(cryptobox::sign);

		//send response as normal message
		try {
			Values signedResponseMessage = signer.sign(response).getMessageStructure();
			// A CryptoException from signing means nothing is sent and the requester is never
			// told.
			cryptobox.putUsingLongTermKeys(receiver, signedResponseMessage, null, null, null);
		} catch (CryptoException e) {
			//sending failed
		}
	}

	private void onResponse(Values payload){
		SignedResponse response = SignedResponse.fromMessageStructure(payload);

		// Responses that fail verification, including a failed public key lookup turned into false
		// by verifyResponse, are dropped without touching the cache.
		if (verifyResponse(response)){
			handleResponse(response);
		}
	}

	boolean verifyResponse(SignedResponse response){
		try {
			return new ResponseVerifier(cryptobox::verify).verify(response);
		} catch (PublicKeyLookupException | CertificateException e) {
			return false;
		}
	}

	protected void handleResponse(SignedResponse response) {
		//insert key into cache
		cache.addExternalSymKey(new SymKey(response.keyId, response.b64Key));
	}

	public class KeySharingException extends Exception {
		public KeySharingException(String m){
			super(m);
		}
	}
}
