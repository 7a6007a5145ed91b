/*
 * Reads and edits the quality-of-service settings of a WSDL definition, kept as WS-Policy
 * assertions: MTOM, WS-Addressing anonymous-response rules, reliable messaging, atomic
 * transactions and WS-Security profiles. It works through the NetBeans WSDL model and its wsitconf
 * helpers. The constructor wraps the definition in a WSDLModel. Almost every public method first
 * calls getBindingWithSync, which re-syncs that model and finds the binding by local name, so each
 * call sees the definition's current text. Mutating methods open a model transaction only when
 * none is running and close only the one they opened, so calls can nest. The nested
 * MyPolicyModelHelper finds, creates, attaches and prunes Policy, ExactlyOne and All elements and
 * the PolicyReference elements pointing at them.
 */
package com.velnonex.ibis.configuration.webservice.qos;

import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.qos.model.AccessProviderImpl;
import com.velnonex.ibis.configuration.webservice.qos.model.CatalogModelImpl;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.PlainDocument;
import javax.xml.namespace.QName;

import org.netbeans.modules.websvc.wsitconf.spi.SecurityProfileRegistry;
import org.netbeans.modules.websvc.wsitconf.ui.security.listmodels.ServiceProviderElement;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.AddressingModelHelper;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.PolicyModelHelper;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.ProfilesModelHelper;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.ProprietarySecurityPolicyModelHelper;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.RMDeliveryAssurance;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.RMModelHelper;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.SecurityPolicyModelHelper;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.SecurityTokensModelHelper;
import org.netbeans.modules.websvc.wsitconf.wsdlmodelext.TxModelHelper;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing10WsdlQName;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing10WsdlUsingAddressing;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing13WsdlAddressing;
import org.netbeans.modules.websvc.wsitmodelext.addressing.Addressing13WsdlAnonymousResponses;
import org.netbeans.modules.websvc.wsitmodelext.mtom.MtomQName;
import org.netbeans.modules.websvc.wsitmodelext.mtom.OptimizedMimeSerialization;
import org.netbeans.modules.websvc.wsitmodelext.policy.All;
import org.netbeans.modules.websvc.wsitmodelext.policy.ExactlyOne;
import org.netbeans.modules.websvc.wsitmodelext.policy.Policy;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyQName;
import org.netbeans.modules.websvc.wsitmodelext.policy.PolicyReference;
import org.netbeans.modules.websvc.wsitmodelext.security.BootstrapPolicy;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.KeyStore;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.TrustStore;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.ValidatorConfiguration;
import org.netbeans.modules.websvc.wsitmodelext.security.proprietary.service.ServiceProvider;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.ProtectionToken;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.SecureConversationToken;
import org.netbeans.modules.websvc.wsitmodelext.security.tokens.SignedSupportingTokens;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;
import org.netbeans.modules.xml.wsdl.model.Binding;
import org.netbeans.modules.xml.wsdl.model.BindingFault;
import org.netbeans.modules.xml.wsdl.model.BindingInput;
import org.netbeans.modules.xml.wsdl.model.BindingOperation;
import org.netbeans.modules.xml.wsdl.model.BindingOutput;
import org.netbeans.modules.xml.wsdl.model.Definitions;
import org.netbeans.modules.xml.wsdl.model.ExtensibilityElement;
import org.netbeans.modules.xml.wsdl.model.WSDLComponent;
import org.netbeans.modules.xml.wsdl.model.WSDLComponentFactory;
import org.netbeans.modules.xml.wsdl.model.WSDLModel;
import org.netbeans.modules.xml.wsdl.model.WSDLModelFactory;
import org.netbeans.modules.xml.xam.ModelSource;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public class WSDLDefinitionQOSHelper {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(WSDLDefinitionQOSHelper.class);

	/**
	 * Package prefix to which enableSecurity appends KeyStoreCallback or TrustStoreCallback to
	 * form the callbackHandler attribute of the key store and trust store assertions.
	 */
	private static final String IS_WSX_PACKAGE="com.velnonex.ibis.plugins.webservice.wsx.security.";

	
	/**
	 * Compared by value in getTopLevelElement, where QName equality uses the namespace URI and
	 * local part. The first marks non-anonymous responses inside the 1.3 addressing assertion. The
	 * other two, together with UsingAddressing, mark a binding policy that prohibits anonymous
	 * responses when no 1.3 addressing assertion exists.
	 */
	private static final QName WSAM_NONANONYMOUSRESPONSES = new QName("http://www.w3.org/2007/05/addressing/metadata", "NonAnonymousResponses", "wsam");
	private static final QName CDP_COMPOSITEDUPLEX = new QName("http://schemas.microsoft.com/net/2006/06/duplex", "CompositeDuplex", "cdp");
	private static final QName OW_ONEWAY = new QName("http://schemas.microsoft.com/ws/2005/05/routing/policy", "OneWay", "ow");
	
	public static final String ADDRESSING_W3C_NSURI = "http://www.w3.org/2005/08/addressing"; //$NON-NLS-1$
	public static final String ADDRESSING_MEMBER_NSURI = "http://schemas.xmlsoap.org/ws/2004/08/addressing"; //$NON-NLS-1$
	/**
	 * Element name searched for among a binding operation's extensibility elements; its text
	 * content decides that operation's anonymous-response requirement.
	 */
	public static final QName ADDRESSING_W3C_WSDLANONYMOUSTAG = new QName("http://www.w3.org/2006/05/addressing/wsdl", "Anonymous"); //$NON-NLS-1$ //$NON-NLS-2$

	
	/**
	 * Built once in the constructor and shared by every method; sync() re-reads it from the
	 * definition before each binding lookup.
	 */
	private WSDLModel wsdlModel;
		
	/**
	 * Result of the anonymous-response queries: optional means no rule was found, required means
	 * anonymous responses are demanded, prohibited means non-anonymous responses are demanded.
	 */
	public enum ANONYMOUS_RESPONSE_REQUIREMENT {optional, required, prohibited};

		
	
	/**
	 * Builds the WSDL model for the given definition. The proxy lookup asks its provider anew on
	 * each request, and each call builds a fixed lookup holding the definition plus fresh
	 * AccessProviderImpl, CatalogModelImpl and PlainDocument instances, which the model source
	 * exposes to the model factory.
	 */
	public WSDLDefinitionQOSHelper(final WSDLDefinition wsdlDefinition) {

		Lookup proxyLookup = Lookups.proxy(new Lookup.Provider() {
			
			@Override
			public Lookup getLookup() {
				return Lookups.fixed(new Object[] {
						wsdlDefinition
						, new AccessProviderImpl() 
						, new CatalogModelImpl() 
						, new PlainDocument()
				});
			}
		});

		// The true flag marks the source editable, which the enable and disable methods rely on to
		// change the model inside transactions.
		ModelSource modelSource = new ModelSource(proxyLookup, true);
		Tracer.debug("creating wsdlModel...");
		wsdlModel = WSDLModelFactory.getDefault().getModel(modelSource);
	}

	
	/**
	 * Re-reads the model from the definition. An IOException is only logged, so callers carry on
	 * with the model as it was before the failed sync.
	 */
	public void initModelFromWSDLDefinition() {						
		try {
			wsdlModel.sync();
		} catch (IOException e) {
			Tracer.error("error calling wsdlModel.sync()", e);
		}
	}

	
	/**
	 * Re-syncs and resolves the binding by name, then delegates; an unknown name yields a null
	 * binding and so false.
	 */
	public boolean isHttpsEnabled(QName bindingQName) {
		return isHttpsEnabled(getBindingWithSync(bindingQName));
	}

	/**
	 * Follows the binding's security binding element to its protection token kind and then to the
	 * token type. The answer is true only when that token type is a SecureConversationToken, and
	 * false for a null binding.
	 */
	public boolean isHttpsEnabled(final Binding binding) {
		if(binding != null) {
            WSDLComponent topSecBinding = SecurityPolicyModelHelper.getSecurityBindingTypeElement(binding);
            WSDLComponent protTokenKind = SecurityTokensModelHelper.getTokenElement(topSecBinding, ProtectionToken.class);
            WSDLComponent protToken = SecurityTokensModelHelper.getTokenTypeElement(protTokenKind);
			return protToken instanceof SecureConversationToken;
		}
		return false;
	}


	public boolean isMtomEnabled(final QName bindingQName) {
		return isMtomEnabled(getBindingWithSync(bindingQName));
	}

	
	/**
	 * Resolves the Policy that the binding's PolicyReference points to and reports whether an
	 * OptimizedMimeSerialization assertion sits at its top level. A binding without a resolvable
	 * policy gives false.
	 */
	public boolean isMtomEnabled(final Binding binding) {
		if(binding != null) {
			Policy p = MyPolicyModelHelper.getPolicyForElement(binding);
			if(p != null) {
				OptimizedMimeSerialization mtomAssertion = getOptimizedMimeSerialization(p);
				return mtomAssertion != null;
			}
		}
		return false;
	}

	
	public boolean isSecurityEnabled(final QName bindingQName) {
		return isSecurityEnabled(getBindingWithSync(bindingQName));
	}
	
	/**
	 * False for a null binding; otherwise the answer comes from SecurityPolicyModelHelper.
	 */
	public boolean isSecurityEnabled(final Binding binding) {
		return binding != null && SecurityPolicyModelHelper.isSecurityEnabled(binding);
	}
	
	
	/**
	 * Adds or removes the OptimizedMimeSerialization assertion on the binding policy inside one
	 * model transaction. Enabling finds or creates the binding policy and its ExactlyOne/All pair
	 * for the binding's config version and puts the assertion into that All. Disabling removes the
	 * assertion, then deletes the policy and its reference if nothing but containers and
	 * addressing markers remain.
	 */
	public void enableMtom(final QName bindingQName, final boolean enable) {
		
		Binding b = getBindingWithSync(bindingQName);
		if (b == null) return;
		
		boolean transactionStarted = startTransactionIfNeeded(b);
		try {
			
			if(enable) {
				MyPolicyModelHelper pmh = MyPolicyModelHelper.getInstance(PolicyModelHelper.getConfigVersion(b));
				// Passing false keeps createPolicy from adding an addressing assertion to the
				// binding policy.
				All a = pmh.createPolicy(b, false);													
				pmh.createElement(a, MtomQName.OPTIMIZEDMIMESERIALIZATION.getQName(), OptimizedMimeSerialization.class, false);
			} else {
				Policy p = MyPolicyModelHelper.getPolicyForElement(b);
				OptimizedMimeSerialization mtom = getOptimizedMimeSerialization(p);
				if(mtom != null) {
					MyPolicyModelHelper.removeElement(mtom);
				}				
				// Runs even when no assertion was found, so a binding policy left empty by earlier
				// edits is dropped as well.
				MyPolicyModelHelper.cleanPolicies(b);			
			}
			

		} finally {
			// Ends the transaction only if this call opened it, leaving an enclosing transaction
			// to its owner.
			if (transactionStarted) stopTransaction(b);
		}

	}

	
	/**
	 * Looks the assertion up at the policy's top level through PolicyModelHelper; isMtomEnabled
	 * and enableMtom share this lookup.
	 */
	public static OptimizedMimeSerialization getOptimizedMimeSerialization(Policy p) {
		return (OptimizedMimeSerialization)PolicyModelHelper.getTopLevelElement(p, OptimizedMimeSerialization.class, false);
	}


	public boolean isAddressingEnabled(final QName bindingQName) {
		return isAddressingEnabled(getBindingWithSync(bindingQName));
	}
	
	/**
	 * Any direct extensibility element on the binding whose local name is UsingAddressing counts,
	 * whatever its namespace. Only when none is found is AddressingModelHelper asked.
	 */
	public boolean isAddressingEnabled(final Binding binding) {		
		if(binding != null) {

			for(ExtensibilityElement extensibilityElement : binding.getExtensibilityElements()) {
				if(extensibilityElement.getQName().getLocalPart().equals("UsingAddressing")) return true;
            }
			
			return AddressingModelHelper.isAddressingEnabled(binding);					
		}		
		return false;
	}

	
	/**
	 * Null for an unknown binding name; otherwise the config version that PolicyModelHelper
	 * derives from the binding.
	 */
	public ConfigVersion getConfigVersion(QName bindingQName) {
		Binding binding = getBindingWithSync(bindingQName);
		if(binding == null) return null;		
		return PolicyModelHelper.getConfigVersion(binding);
	}
	
	/**
	 * Makes the binding demand non-anonymous responses through the 1.3 addressing metadata. It
	 * refuses a binding whose policy is at config version 1.0. It then ensures a binding policy
	 * with an addressing assertion, removes any AnonymousResponses rule, and finds or creates a
	 * NonAnonymousResponses element in the assertion's nested policy, marked as not optional. The
	 * two error-creating-policy checks throw when createPolicy did not leave a resolvable policy
	 * holding a 1.3 addressing assertion.
	 */
	public void enableNonAnonymousResponses(QName bindingQName) throws VelnonexException {		
		
		Binding binding = getBindingWithSync(bindingQName);		
		if(binding == null) return;		
		
		final boolean transactionStarted = startTransactionIfNeeded(binding);
		try {
		
			if(PolicyModelHelper.getConfigVersion(binding) == ConfigVersion.CONFIG_1_0) {
				throw new VelnonexException("WSCError.CannotAddPolicy.PolicyWithWrongVersionsExists");
			}
	
			// The 1.3 helper is used whatever version the binding had, matching the Addressing13
			// types queried below.
			MyPolicyModelHelper pmh = MyPolicyModelHelper.getInstance(ConfigVersion.CONFIG_1_3);
			// The returned All is not needed; the call only ensures that a binding policy, its
			// reference and an addressing assertion exist.
			pmh.createPolicy(binding, true);
	
			Policy bindingPolicy = MyPolicyModelHelper.getPolicyForElement(binding);
			if(bindingPolicy == null) throw new VelnonexException("error creating policy"); 
			
			// Passing false looks for the addressing assertion at the top level of the binding
			// policy itself, not in a nested policy.
			Addressing13WsdlAddressing addressing13WsdlAddressing = (Addressing13WsdlAddressing)PolicyModelHelper.getTopLevelElement(bindingPolicy, Addressing13WsdlAddressing.class, false);
			if(addressing13WsdlAddressing == null) throw new VelnonexException("error creating policy"); 
			
			Addressing13WsdlAnonymousResponses addressing13WsdlAnonymousResponses = (Addressing13WsdlAnonymousResponses)PolicyModelHelper.getTopLevelElement(addressing13WsdlAddressing, Addressing13WsdlAnonymousResponses.class, true);
			if(addressing13WsdlAnonymousResponses != null) {				
				// getAnonymousResponseRequirement checks AnonymousResponses first and would still
				// report required if it stayed. So the nearest Policy ancestor, the nested one
				// holding that rule, is deleted as a whole.
				Policy parentPolicy = MyPolicyModelHelper.getParentPolicy(addressing13WsdlAnonymousResponses);
				MyPolicyModelHelper.removeElement(parentPolicy);
			}					
			
			// Passing true searches the nested Policy under the addressing assertion, and the
			// createElement call below creates the element there. A second call therefore finds
			// the element made by the first.
			ExtensibilityElement wsamNonAnonymousResponsesElement = MyPolicyModelHelper.getTopLevelElement(addressing13WsdlAddressing, WSAM_NONANONYMOUSRESPONSES, true);
			if(wsamNonAnonymousResponsesElement == null) {
				wsamNonAnonymousResponsesElement = (ExtensibilityElement) pmh.createElement(addressing13WsdlAddressing, WSAM_NONANONYMOUSRESPONSES, true);
			}

			// Sets the Optional attribute from the 1.3 policy namespace to the text false, making
			// the assertion mandatory.
			wsamNonAnonymousResponsesElement.setAnyAttribute(PolicyQName.OPTIONAL.getQName(ConfigVersion.CONFIG_1_3), String.valueOf(false));			
		} finally {
			if (transactionStarted) stopTransaction(binding);
		}
	}

	
	/**
	 * Reverses enableNonAnonymousResponses inside one transaction. With alsoDisableAddressing, the
	 * whole 1.3 addressing assertion, rules included, is detached from its parent. Otherwise only
	 * the nested Policy holding NonAnonymousResponses is removed and the addressing assertion
	 * stays. The final cleanPolicies deletes the binding policy and its reference when only
	 * containers and addressing markers remain.
	 */
	public void disableNonAnonymousResponses(QName bindingQName, boolean alsoDisableAddressing) {
		
		Binding binding = getBindingWithSync(bindingQName);
		if(binding == null) return;		
		
		final boolean transactionStarted = startTransactionIfNeeded(binding);
		try {
			Policy bindingPolicy = MyPolicyModelHelper.getPolicyForElement(binding);
			if(bindingPolicy != null) {
				Addressing13WsdlAddressing addressing13WsdlAddressing = (Addressing13WsdlAddressing)PolicyModelHelper.getTopLevelElement(bindingPolicy, Addressing13WsdlAddressing.class, false);
				
				if(addressing13WsdlAddressing != null) {				
					if(alsoDisableAddressing) {
						((WSDLComponent)addressing13WsdlAddressing.getParent()).removeExtensibilityElement(addressing13WsdlAddressing);
					} else {
						ExtensibilityElement wsamNonAnonymousResponsesElement = MyPolicyModelHelper.getTopLevelElement(addressing13WsdlAddressing, WSAM_NONANONYMOUSRESPONSES, true);
						if(wsamNonAnonymousResponsesElement != null) {
							Policy parentPolicy = MyPolicyModelHelper.getParentPolicy(wsamNonAnonymousResponsesElement);
							MyPolicyModelHelper.removeElement(parentPolicy);
						}
					}
				}
			}
			MyPolicyModelHelper.cleanPolicies(binding);
		} finally {
			if (transactionStarted) stopTransaction(binding);
		}
	}

	
	/**
	 * True when the binding-level rule or any single operation's rule is prohibited. A binding
	 * with no operations depends on the binding level alone.
	 */
	public boolean isBindingWithSomeNonAnonymousResponseRequirement(QName bindingQName) {
		
		Binding binding = getBindingWithSync(bindingQName);		
		if(binding == null) return false;		

		ANONYMOUS_RESPONSE_REQUIREMENT bindingResponseRequirement = getAnonymousResponseRequirement(binding);
		if(bindingResponseRequirement == ANONYMOUS_RESPONSE_REQUIREMENT.prohibited) return true;

		for(BindingOperation bindingOperation : binding.getBindingOperations()) {			
			ANONYMOUS_RESPONSE_REQUIREMENT boResponseRequirement = getAnonymousResponseRequirement(bindingOperation);
			if(boResponseRequirement == ANONYMOUS_RESPONSE_REQUIREMENT.prohibited) return true;			
		}
		
		return false;
	}


	/**
	 * True when the binding-level rule is prohibited, or when the binding has operations and every
	 * one of them is prohibited. Two operations with prohibited and optional give false; two with
	 * prohibited give true. Zero operations under an optional binding give false, not the empty
	 * loop's true.
	 */
	public boolean isBindingWithNonAnonymousResponseRequired(QName bindingQName) {
		
		Binding binding = getBindingWithSync(bindingQName);		
		if(binding == null) return false;

		ANONYMOUS_RESPONSE_REQUIREMENT bindingResponseRequirement = getAnonymousResponseRequirement(binding);
		if(bindingResponseRequirement == ANONYMOUS_RESPONSE_REQUIREMENT.prohibited) return true;

		if(binding.getBindingOperations().size() == 0) return false;
		
		for(BindingOperation bindingOperation : binding.getBindingOperations()) {			
			ANONYMOUS_RESPONSE_REQUIREMENT boResponseRequirement = getAnonymousResponseRequirement(bindingOperation);
			if(boResponseRequirement != ANONYMOUS_RESPONSE_REQUIREMENT.prohibited) return false;			
		}		
		return true;
	}

	
	/**
	 * Same pattern for required: the binding level alone suffices, otherwise every operation must
	 * say required, and a binding without operations gives false.
	 */
	public boolean isBindingWithAnonymousResponseRequired(QName bindingQName) {
		
		Binding binding = getBindingWithSync(bindingQName);		
		if(binding == null) return false;

		ANONYMOUS_RESPONSE_REQUIREMENT bindingResponseRequirement = getAnonymousResponseRequirement(binding);
		if(bindingResponseRequirement == ANONYMOUS_RESPONSE_REQUIREMENT.required) return true;
		
		if(binding.getBindingOperations().size() == 0) return false;
		
		for(BindingOperation bindingOperation : binding.getBindingOperations()) {
			ANONYMOUS_RESPONSE_REQUIREMENT boResponseRequirement = getAnonymousResponseRequirement(bindingOperation);
			if(boResponseRequirement != ANONYMOUS_RESPONSE_REQUIREMENT.required) return false;
		}		
		return true;
	}

		
	/**
	 * Binding-level rule only, since a null operation name skips the operation search.
	 */
	public ANONYMOUS_RESPONSE_REQUIREMENT getAnonymousResponseRequirement(QName bindingQName) {
		return getAnonymousResponseRequirement(bindingQName, null);
	}
	
	
	/**
	 * A binding-level rule other than optional wins over anything set on operations. Only then is
	 * the named operation consulted: every operation with that exact name is checked, and the
	 * first non-optional value is returned. An unknown binding, an unknown operation or no rules
	 * at all give optional. For example, an optional binding whose operation submit carries
	 * prohibited gives prohibited.
	 */
	public ANONYMOUS_RESPONSE_REQUIREMENT getAnonymousResponseRequirement(QName bindingQName, String operationName) {
		
		Binding binding = getBindingWithSync(bindingQName);
		
		if(binding != null) {
			
			ANONYMOUS_RESPONSE_REQUIREMENT bindingResponseRequirement = getAnonymousResponseRequirement(binding);
			if(bindingResponseRequirement != ANONYMOUS_RESPONSE_REQUIREMENT.optional) {
				return bindingResponseRequirement;
			}
			
			if(operationName != null) {							
				for(BindingOperation bindingOperation : binding.getBindingOperations()) {
					if(bindingOperation.getName().equals(operationName)) {						
						ANONYMOUS_RESPONSE_REQUIREMENT boResponseRequirement = getAnonymousResponseRequirement(bindingOperation);							
						if(boResponseRequirement != ANONYMOUS_RESPONSE_REQUIREMENT.optional) {
							return boResponseRequirement;
						}							
					}
				}
			}																							
		}
		return ANONYMOUS_RESPONSE_REQUIREMENT.optional;									
	}

	
	/**
	 * Derives the rule from the binding's policy. With a 1.3 addressing assertion, an
	 * AnonymousResponses element in its nested policy means required; it is checked first, so it
	 * wins if both elements exist. A NonAnonymousResponses element means prohibited. Without that
	 * assertion, the policy is prohibited only if UsingAddressing, CompositeDuplex and OneWay all
	 * sit at its top level. Everything else, including a binding without a resolvable policy,
	 * gives optional.
	 */
	private ANONYMOUS_RESPONSE_REQUIREMENT getAnonymousResponseRequirement(Binding binding) {
		
		Policy bindingPolicy = MyPolicyModelHelper.getPolicyForElement(binding);
		if(bindingPolicy != null) {
			
			Addressing13WsdlAddressing addressing13WsdlAddressing = (Addressing13WsdlAddressing)PolicyModelHelper.getTopLevelElement(bindingPolicy, Addressing13WsdlAddressing.class, false);
			if(addressing13WsdlAddressing != null) {
			
				Addressing13WsdlAnonymousResponses addressing13WsdlAnonymousResponses = 
					(Addressing13WsdlAnonymousResponses)PolicyModelHelper.getTopLevelElement(addressing13WsdlAddressing, Addressing13WsdlAnonymousResponses.class, true);
					if(addressing13WsdlAnonymousResponses != null) {				
						return ANONYMOUS_RESPONSE_REQUIREMENT.required;
					} 

					ExtensibilityElement wsamNonAnonymousResponsesElement = MyPolicyModelHelper.getTopLevelElement(addressing13WsdlAddressing, WSAM_NONANONYMOUSRESPONSES, true);
					if(wsamNonAnonymousResponsesElement != null) {
						return ANONYMOUS_RESPONSE_REQUIREMENT.prohibited;
					}
					
					
				} else {
				
					if(containsCompositeDuplexOneWayElements(bindingPolicy)) {
						return ANONYMOUS_RESPONSE_REQUIREMENT.prohibited;						
					}
					
				}							
		}
		return ANONYMOUS_RESPONSE_REQUIREMENT.optional;
	}

	
	/**
	 * Reads the text of the first Anonymous element, matched on namespace and local name, among
	 * the operation's extensibility elements. Only the exact lower-case texts required and
	 * prohibited map to those values. Anything else, including optional, other casing or a missing
	 * element, gives optional.
	 */
	private ANONYMOUS_RESPONSE_REQUIREMENT getAnonymousResponseRequirement(BindingOperation bindingOperation)  {
		String valueToCheck = null;
		for(ExtensibilityElement extensibilityElement : bindingOperation.getExtensibilityElements()) {
			if(extensibilityElement.getQName().equals(ADDRESSING_W3C_WSDLANONYMOUSTAG)) {														
				valueToCheck = extensibilityElement.getPeer().getTextContent();
				break;															
			}	
		}

		if("required".equals(valueToCheck)) {
			return ANONYMOUS_RESPONSE_REQUIREMENT.required;
		} 
		if("prohibited".equals(valueToCheck)) {
			return ANONYMOUS_RESPONSE_REQUIREMENT.prohibited;
		}
		
		return ANONYMOUS_RESPONSE_REQUIREMENT.optional;										
	}

				
	/**
	 * All three assertions must be found at the policy's top level, which getTopLevelElement
	 * reaches through ExactlyOne/All when present. The first one that is absent ends the check
	 * with false.
	 */
	private boolean containsCompositeDuplexOneWayElements(Policy policy) {
		
		if(policy == null) return false;
		
		if(MyPolicyModelHelper.getTopLevelElement(policy, Addressing10WsdlQName.USINGADDRESSING.getQName(), false) == null) {
			return false;
		}
		
		if(MyPolicyModelHelper.getTopLevelElement(policy, CDP_COMPOSITEDUPLEX, false) == null) {
			return false;
		}

		if(MyPolicyModelHelper.getTopLevelElement(policy, OW_ONEWAY, false) == null) {
			return false;
		}
		
		return true;
	}

	
	/**
	 * Looks for a token of the given class among the binding's signed supporting tokens. With
	 * secure conversation on, these sit under the secure-conversation protection token. Otherwise
	 * the binding's supporting token of kind 1 is used, the same kind that setSupportingAuthTokens
	 * writes. An unknown binding or a missing supporting-token element gives false.
	 */
	public boolean isAuthTokenEnabled(QName bindingQName, Class<?> aAuthTokenClass) {
		
		Binding binding = getBindingWithSync(bindingQName);
		if(binding != null) {
		
			WSDLComponent signed;
		
			if(isSecureConversationEnabled(binding)) {
				WSDLComponent scToken = getSecureConversationToken(binding);
				Tracer.debug("sc:" + scToken);
				signed = SecurityTokensModelHelper.getTokenElement(scToken, SignedSupportingTokens.class);
				
			} else {
				signed = SecurityTokensModelHelper.getSupportingToken(binding, 1);
			}
			Tracer.debug("signed:" + signed);
		
			if (signed != null) {
				return (null != SecurityTokensModelHelper.getTokenElement(signed, aAuthTokenClass));
	        }
		}
		
		return false;
	}

	
	/**
	 * True when ProprietarySecurityPolicyModelHelper finds an STS configuration for the looked-up
	 * binding.
	 */
	public boolean isSTS(QName bindingQName) {
		return ProprietarySecurityPolicyModelHelper.getSTSConfiguration(getBindingWithSync(bindingQName)) != null;
	}

	public boolean isSecureConversationEnabled(QName bindingQName) {
		return isSecureConversationEnabled(getBindingWithSync(bindingQName));
	}
	
	
	public boolean isSecureConversationEnabled(Binding binding) {
		return binding != null && ProfilesModelHelper.isSCEnabled(binding);
	}

	
	public boolean isSTSIssuedTokenEnabled(QName bindingQName) {
		return isSTSIssuedTokenEnabled(getBindingWithSync(bindingQName));
	}
	
	
	/**
	 * Matches the binding's security profile name, upper-cased, against the substring STS ISSUED
	 * TOKEN, so any profile whose name contains those words in any casing counts.
	 */
	public boolean isSTSIssuedTokenEnabled(Binding binding) {
		return binding != null && ProfilesModelHelper.getWSITSecurityProfile(binding).toUpperCase().indexOf("STS ISSUED TOKEN") != -1;
	}
	

	/**
	 * Reads the issuer address of the binding's issued token through SecurityTokensModelHelper.
	 */
	public String getSTSAddress(QName bindingQName) {
		Binding binding = getBindingWithSync(bindingQName);
		return SecurityTokensModelHelper.getIssuedIssuerAddress(binding);
	}

	
	/**
	 * Same token walk as isHttpsEnabled, but returns the SecureConversationToken itself. It
	 * returns null when the protection token is of another type or the binding is null.
	 */
	private WSDLComponent getSecureConversationToken(Binding binding) {
		if(binding != null) {
			WSDLComponent topSecBinding = SecurityPolicyModelHelper.getSecurityBindingTypeElement(binding);
            WSDLComponent protTokenKind = SecurityTokensModelHelper.getTokenElement(topSecBinding, ProtectionToken.class);
            WSDLComponent protToken = SecurityTokensModelHelper.getTokenTypeElement(protTokenKind);			
			if(protToken instanceof SecureConversationToken) {
				return protToken;
			}
		}
		return null;
	}
	
	
	public boolean isReliableMessagingEnabled(QName bindingQName) {
		return isReliableMessagingEnabled(getBindingWithSync(bindingQName));
	}
	

	
	/**
	 * Checks both the 1.0 and 1.3 helpers, so reliable messaging written under either config
	 * version counts.
	 */
	public boolean isReliableMessagingEnabled(Binding binding) {
		return binding != null && (	
				RMModelHelper.getInstance(ConfigVersion.CONFIG_1_0).isRMEnabled(binding) 
					||
				RMModelHelper.getInstance(ConfigVersion.CONFIG_1_3).isRMEnabled(binding)
		);
	}
	
	
	/**
	 * Rebuilds reliable messaging for the binding inside one transaction. Any existing RM is
	 * switched off under both config versions and dangling policy references are pruned, so
	 * enabling with a different version leaves none of the old version's assertions. When enable
	 * is true, RM is then switched on under configVersion and its settings are copied from the
	 * property handler, each with a default.
	 */
	public void enableOrDisableReliableMessaging(
		QName bindingQName
		, IBISPropertyHandler ph 
		, ConfigVersion configVersion
		, boolean enable) {
		
		Tracer.debug("enableReliableMessaging - configVersion:" + configVersion + " enable:" + enable);

		Binding binding = getBindingWithSync(bindingQName);
		if (binding == null) {
			Tracer.debug("enableReliableMessaging() binding not found: " + bindingQName);
			return;
		}		

		final boolean transactionStarted = startTransactionIfNeeded(binding);
		try {
	
			
			if(isReliableMessagingEnabled(binding)) {
				RMModelHelper.getInstance(ConfigVersion.CONFIG_1_0).enableRM(binding, false);
				RMModelHelper.getInstance(ConfigVersion.CONFIG_1_3).enableRM(binding, false);
	
				removeUnusedPolicyReferences(binding);
			}
	
			if(enable) {
				RMModelHelper rmHelper = RMModelHelper.getInstance(configVersion);
				rmHelper.enableRM(binding, true);
	
				// The property must hold an RMDeliveryAssurance constant name, defaulting to
				// EXACTLY_ONCE. valueOf throws IllegalArgumentException for any other text, and
				// the exception leaves the method through the finally block.
				rmHelper.setDeliveryAssurance(binding,
						RMDeliveryAssurance.valueOf(ph.getProperty("WS-ReliableMessaging.DeliveryAssuranceValue",
								RMDeliveryAssurance.EXACTLY_ONCE.name())));
				// Passed on as text, defaulting to 600000 when the property is absent.
				rmHelper.setInactivityTimeout(binding, 
						ph.getProperty("WS-ReliableMessaging.InactivityTimeout", "600000")
				);
	
				boolean enabledOrdered = ph.getBoolProperty("WS-ReliableMessaging.DeliverInExactOrder", false);
				// Ordered delivery is toggled only when the wanted state differs from the
				// binding's current one.
				if(enabledOrdered != rmHelper.isOrderedEnabled(binding)) {
					rmHelper.enableOrdered(binding, enabledOrdered);	
				}
	
				rmHelper.enableFlowControl(binding, ph.getBoolProperty("WS-ReliableMessaging.FlowControl", false));
					
				// Version-independent static setter; the buffer size is text, defaulting to 32.
				RMModelHelper.setMaxReceiveBufferSize(binding, ph.getProperty("WS-ReliableMessaging.FlowControlMaxBufferSize", "32"));
				Tracer.debug("enableReliableMessaging DONE.");
			}
		} finally {
			if (transactionStarted) stopTransaction(binding);
		}
	}
	
	
	/**
	 * Sets each operation's transaction attribute from the Operations sub-map of the
	 * WS-AtomicTransaction map property, keyed by operation name. Operations missing from the map,
	 * or every operation when either map is absent, get Never. Both properties are cast to
	 * MapProperty, so a property of another type fails with ClassCastException.
	 */
	public void enableAtomicTransaction(QName bindingQName, IBISPropertyHandler ph) {
		Tracer.debug("enableAtomicTransaction()");
		Binding binding = getBindingWithSync(bindingQName);
		if (binding == null) return;
		
		MapProperty atConfiguration = (MapProperty) ph.get("WS-AtomicTransaction");
		MapProperty operations = null;
		if(atConfiguration != null)
			operations = (MapProperty) atConfiguration.get("Operations");
		
		Tracer.debug("enableAtomicTransaction() " + operations);
		
		final boolean transactionStarted = startTransactionIfNeeded(binding);
		try {
		
			for (BindingOperation op : binding.getBindingOperations()) {
				// The properties view is rebuilt for every operation. For example, an Operations
				// map holding book mapped to V sets V on book and Never on every other operation.
				String transaction = operations != null ? operations.toProperties().getProperty(op.getName(), "Never") : "Never";
				Tracer.debug("enableAtomicTransaction() - op:" + op.getName() + " transaction:" + transaction);
				TxModelHelper.setTx(op, null, transaction);
			}
		} finally {
			if (transactionStarted) stopTransaction(binding);
		}
	}
	
	
	/**
	 * Sets Never on every operation of the binding; unlike enableAtomicTransaction, it opens no
	 * transaction of its own here.
	 */
	public void disableAtomicTransaction(final QName bindingQName) {
		Tracer.debug("disableAtomicTransaction()");
		Binding binding = getBindingWithSync(bindingQName);
		if (binding == null) return;
		for (BindingOperation op : binding.getBindingOperations()) {
			TxModelHelper.setTx(op, null, "Never");
		}
	}

	
	/**
	 * Replaces the service providers in the binding's STS configuration. Every existing one is
	 * removed first, then each new element is added under configVersion, so an empty list just
	 * clears them. The configuration is looked up again for each addition.
	 */
	public void refreshServiceProviders(QName bindingQName, ArrayList<ServiceProviderElement> newServiceProviders, ConfigVersion configVersion) {
		Tracer.debug("addServiceProviders()");
	
		Binding binding = getBindingWithSync(bindingQName);
		if(binding == null) return;		
		
		final boolean transactionStarted = startTransactionIfNeeded(binding);
		try {
			
			// Each old provider is detached from its parent through this class's private
			// removeElement.
			for(ServiceProvider spOld : ProprietarySecurityPolicyModelHelper.getSTSServiceProviders(
					ProprietarySecurityPolicyModelHelper.getSTSConfiguration(binding))) {
				removeElement(spOld);				
			}

			for(ServiceProviderElement spNew : newServiceProviders) {
				ProprietarySecurityPolicyModelHelper.addSTSServiceProvider(ProprietarySecurityPolicyModelHelper.getSTSConfiguration(binding), spNew, configVersion); 	
			}
		} finally {
			if(transactionStarted) stopTransaction(binding);				
		}
	}

	
	/**
	 * Chooses the security profile by transport: bindingType HTTPS, in any casing, gives Transport
	 * Security (SSL), and any other value gives Username Authentication with Symmetric Key. The
	 * profile is fetched from SecurityProfileRegistry by that name and set by its display name. No
	 * transaction is opened here.
	 */
	public void setSTSTransportSecurity(QName bindingQName, String bindingType, ConfigVersion configVersion) {
		
		final Binding binding = getBindingWithSync(bindingQName);
			
		if (bindingType.equalsIgnoreCase("HTTPS")) {
			Tracer.debug("setTransportSecurity to Https");
		    ProfilesModelHelper.getInstance(configVersion).setSecurityProfile(binding,
		            SecurityProfileRegistry.getDefault().getProfile("Transport Security (SSL)").getDisplayName(), false);
		} else {
			Tracer.debug("setTransportSecurity to XML-Encryption");
			ProfilesModelHelper.getInstance(configVersion).setSecurityProfile(binding,
					SecurityProfileRegistry.getDefault().getProfile("Username Authentication with Symmetric Key").getDisplayName(), false);
		}

	}
	
	
	public void setSupportingAuthTokens(
		QName bindingQName
		, boolean usernameToken
		, boolean x509Token
		, ConfigVersion configVersion) {
	
		final Binding binding = getBindingWithSync(bindingQName);		
		setSupportingAuthTokens(binding, usernameToken, x509Token, configVersion);
	}
	

	
	/**
	 * Username takes precedence over X509 when both flags are set. When neither is set, the
	 * binding's existing supporting tokens are left untouched. Each branch removes all supporting
	 * tokens before adding exactly one of kind 1.
	 */
	private void setSupportingAuthTokens(
		final Binding binding
		, boolean usernameToken
		, boolean x509Token
		, ConfigVersion configVersion) {

		if(usernameToken) {
			Tracer.debug("Set authentication to UsernameToken");
			
			SecurityTokensModelHelper.removeSupportingTokens(binding);							
			SecurityTokensModelHelper.getInstance(configVersion).setSupportingTokens(binding, "Username", 1);
			
		} else {
			if(x509Token) {
				Tracer.debug("Set authentication to X509Token");

				SecurityTokensModelHelper.removeSupportingTokens(binding);							
				SecurityTokensModelHelper.getInstance(configVersion).setSupportingTokens(binding, "X509", 1);							
			}
		}		
	}

	
	/**
	 * Security is always torn down first, so enabling rebuilds the profile from scratch instead of
	 * layering onto old assertions. For a null binding the transaction helper returns false, so no
	 * transaction is opened.
	 */
	public void enableOrDisableSecurity(
		QName bindingQName
		, IBISPropertyHandler ph 
		, ConfigVersion configVersion
		, boolean enable) {
		
		Tracer.debug("enableSecurity()");

		Binding binding = getBindingWithSync(bindingQName);

		final boolean transactionStarted = startTransactionIfNeeded(binding);
		try {

			if(enable) {
				disableSecurity(binding, configVersion);
				enableSecurity(binding, ph, configVersion);
			} else {
				disableSecurity(binding, configVersion);
			}
						
			
		} finally {
			if (transactionStarted) stopTransaction(binding);
		}
		
		Tracer.debug("enableSecurity() DONE.");

	}
	
	
	/**
	 * Applies the WS-Security setup from the property handler. It sets the profile named by
	 * WS-Security.Server.Mechanism (default Username Authentication with Symmetric Key) and JKS
	 * key and trust stores with callbackHandler attributes. It adds supporting tokens for the two
	 * profiles that take them, issued-token settings for the STS profile, and secure conversation
	 * when requested. The store assertions are read back from the binding policy's top level after
	 * setStoreType has written them.
	 */
	private void enableSecurity(final Binding binding, IBISPropertyHandler ph, ConfigVersion configVersion) {
		
		String usedProfile = ph.getProperty("WS-Security.Server.Mechanism", "Username Authentication with Symmetric Key");
		Tracer.debug("enableSecurity - securityProfile:" + usedProfile);
		
		ProfilesModelHelper.getInstance(configVersion).setSecurityProfile(binding,
				SecurityProfileRegistry.getDefault().getProfile(usedProfile).getDisplayName(), false);

		// The third argument selects the store: false here for the key store read back just below,
		// true further down for the trust store.
		ProprietarySecurityPolicyModelHelper.setStoreType(binding, "JKS", false, false);
		KeyStore keystore =
			(KeyStore)PolicyModelHelper
				.getTopLevelElement(MyPolicyModelHelper.getPolicyForElement(binding), KeyStore.class, false);
		
		// The attribute names the callback class, built from the package prefix constant, that
		// handles the key store.
		keystore.setAnyAttribute(new QName("callbackHandler"), IS_WSX_PACKAGE + "KeyStoreCallback");
		
		ProprietarySecurityPolicyModelHelper.setStoreType(binding, "JKS", true, false);
		TrustStore truststore =
			(TrustStore)PolicyModelHelper
				.getTopLevelElement(MyPolicyModelHelper.getPolicyForElement(binding),
						TrustStore.class, false);
		
		truststore.setAnyAttribute(new QName("callbackHandler"), IS_WSX_PACKAGE + "TrustStoreCallback");

		
		// Profile names are compared case-insensitively; for any other profile
		// setSupportingAuthTokens is not called.
		if(usedProfile.equalsIgnoreCase("Username Authentication with Symmetric Key")
				|| usedProfile.equalsIgnoreCase("Message Authentication over SSL")
			) {
			setSupportingAuthTokens(binding, 
				ph.getBoolProperty("WS-Security.Server.UsernameToken.AssertionHandler.Activated", false), 
				ph.getBoolProperty("WS-Security.Server.TrustStore.Activated", false),
				configVersion
			);
		}
		
		// For the STS profile, the issued token is the protection token of a security binding.
		// When the outer protection token is a secure-conversation token, the walk goes through
		// its bootstrap policy to reach the inner security binding. The issuer address comes from
		// WS-Security.Server.SecurityTokenServiceIssuerAddress, empty by default.
		if(usedProfile.equalsIgnoreCase("STS Issued Token")) {			

            WSDLComponent topSecBinding = SecurityPolicyModelHelper.getSecurityBindingTypeElement(binding);
            WSDLComponent protTokenKind = SecurityTokensModelHelper.getTokenElement(topSecBinding, ProtectionToken.class);
            WSDLComponent protToken = SecurityTokensModelHelper.getTokenTypeElement(protTokenKind);			
            boolean secConv = protToken instanceof SecureConversationToken;

            WSDLComponent secBinding;
			if(secConv) {							
				WSDLComponent bootPolicy = SecurityTokensModelHelper.getTokenElement(protToken, BootstrapPolicy.class);
				secBinding = SecurityPolicyModelHelper.getSecurityBindingTypeElement(bootPolicy);
			} else {
				secBinding = SecurityPolicyModelHelper.getSecurityBindingTypeElement(binding);
			}				

			WSDLComponent tokenKind = SecurityTokensModelHelper.getTokenElement(secBinding, ProtectionToken.class);
			WSDLComponent token = SecurityTokensModelHelper.getTokenTypeElement(tokenKind);
			
			SecurityTokensModelHelper.getInstance(configVersion)
				.setIssuedTokenAddressAttributes(token, ph.getProperty("WS-Security.Server.SecurityTokenServiceIssuerAddress", ""), "");
			SecurityTokensModelHelper.getInstance(configVersion)
				.setIssuedTokenRSTAttributes(token, "2.0", "", "256");
									
		} else {
			// Every profile other than STS Issued Token has addressing disabled on the binding.
			AddressingModelHelper.disableAddressing(binding);
		}
		
		// Secure conversation is applied last, after the profile and tokens are in place; the
		// property defaults to off.
		if(ph.getBoolProperty("WS-Security.Server.SecureConversation", false)) {
			ProfilesModelHelper.getInstance(configVersion).setSecureConversation(binding, true);				
		}
					
	}
	
	
	/**
	 * Each removal step has its own catch-all block. A failure while dropping the validator
	 * configuration still lets security be disabled, and neither failure stops the pruning of
	 * policy references left dangling by the removals.
	 */
	private void disableSecurity(final Binding binding, ConfigVersion configVersion) {

		try {
			ValidatorConfiguration vc = (ValidatorConfiguration)PolicyModelHelper
			.getTopLevelElement(MyPolicyModelHelper.getPolicyForElement(binding),
					ValidatorConfiguration.class, false);
			removeElement(vc);	
		} catch (Throwable t) {
			Tracer.log(t);
		}

		try {
			SecurityPolicyModelHelper.getInstance(configVersion).disableSecurity(binding, true);					
		} catch (Throwable t) {
			Tracer.log(t);
		}
		
		removeUnusedPolicyReferences(binding);
	}

	

	/**
	 * Resolves a reference URI against the policies directly under this helper's model
	 * definitions.
	 */
	private Policy getPolicyForPolicyUri(String policyUri) {
		return MyPolicyModelHelper.getPolicyForPolicyUri(policyUri, wsdlModel.getDefinitions());	
	}

	

	/**
	 * Detaches an element from its parent, inside a transaction opened here if none is running;
	 * null is ignored.
	 */
	private static void removeElement(WSDLComponent c) {
		if (c == null) return;
		
		final boolean transactionStarted = startTransactionIfNeeded(c);
		try {

			((WSDLComponent) c.getParent()).removeExtensibilityElement((ExtensibilityElement) c);
			
		} finally {
			if (transactionStarted) stopTransaction(c);
		}
	}

	
	
	/**
	 * Removes PolicyReference elements, on each binding operation and on the binding itself, whose
	 * URI no longer names a Policy in the definitions, as happens after a policy is deleted.
	 * References on operation inputs, outputs and faults are not examined here.
	 */
	private void removeUnusedPolicyReferences(Binding binding) {
		
		Tracer.debug("removeUnusedPolicyReferences()");
		
		if(binding == null) return;
				
		Tracer.debug("removeUnusedPolicyReferences for Operations:");
		for(BindingOperation bindingOperation : binding.getBindingOperations()) {

			List<PolicyReference> policyRefs = bindingOperation.getExtensibilityElements(PolicyReference.class);
			Tracer.debug("- handle Operation " + bindingOperation.getName() + " policyReferences:" + policyRefs.size());
			for (final PolicyReference policyRef : policyRefs) {				
				if(getPolicyForPolicyUri(policyRef.getPolicyURI()) == null) {
					Tracer.debug("  - remove PolicyReference " + policyRef.getPolicyURI() + "; parent: " + policyRef.getParent().getClass().getName());
					
					// Only logged; the reference is removed from whatever parent it has.
					if(bindingOperation != policyRef.getParent()) {
						Tracer.debug("removeUnusedPolicyReferences - parent!=operation");
					}
						
					removeElement(policyRef);
				} else {
					Tracer.debug("  - keep PolicyReference:" + policyRef.getPolicyURI());
				}					
			}	
		}
		
		Tracer.debug("removeUnusedPolicyReferences for Binding:" + binding.getName());
		List<PolicyReference> policyRefs = binding.getExtensibilityElements(PolicyReference.class);
		Tracer.debug("- handle binding " + binding.getName() + " policyReferences:" + policyRefs.size());
		for (final PolicyReference policyRef : policyRefs) {				
			if(getPolicyForPolicyUri(policyRef.getPolicyURI()) == null) {
				Tracer.debug("  - remove PolicyReference " + policyRef.getPolicyURI() + "; parent: " + policyRef.getParent().getClass().getName());
					
				removeElement(policyRef);
			} else {
				Tracer.debug("  - keep PolicyReference:" + policyRef.getPolicyURI());
			}					
		}		
		
	}
	

	/**
	 * Returns true only when it opened a transaction. Callers pass that result on to decide
	 * whether to end it, so an inner call never closes an outer transaction. A null component
	 * opens nothing.
	 */
	private static boolean startTransactionIfNeeded(final WSDLComponent c) {
		
		if (c == null) return false;
		
		WSDLModel model = c.getModel();
		boolean isTransaction = model.isIntransaction();
		if (!isTransaction) {
			model.startTransaction();
			return true;
		}
		return false;
	}
	
	
	/**
	 * Ends whatever transaction the model has running; callers invoke it only when
	 * startTransactionIfNeeded returned true.
	 */
	private static void stopTransaction(final WSDLComponent c) {
		if (c == null) return;
		
		WSDLModel model = c.getModel();
		if (model.isIntransaction()) model.endTransaction();
	}



	/**
	 * Queries and edits go through here so that the model reflects the definition's current text
	 * before the binding is looked up.
	 */
	public Binding getBindingWithSync(QName bindingQName)  {
		initModelFromWSDLDefinition();
		return getBinding(bindingQName);
	}
	
	
	
	
	/**
	 * Compares the QName's local part with binding names and returns the first match. The
	 * namespace is ignored, and null comes back when no binding has that name.
	 */
	public Binding getBinding(QName bindingQName)  {
		
		Binding binding = null;
		
		String bindingName = bindingQName.getLocalPart();
		
		for(Binding existingBinding : wsdlModel.getDefinitions().getBindings()) {
			if(existingBinding.getName().equals(bindingName)) {
				Tracer.debug("using Binding: " + existingBinding.getName());
				binding = existingBinding;
				break;
			}
		}	
		
		return binding;
	}

	
	
	/**
	 * Policy-tree helper. Instance methods build elements with the QNames of their own config
	 * version; static methods resolve, remove and prune policies whatever the version.
	 */
	public static class MyPolicyModelHelper {
	    private static final String POLICY = "Policy"; //NOI18N
	    
		/**
		 * One instance per config version, created on first request and kept in this static map
		 * from then on.
		 */
		private static HashMap<ConfigVersion, MyPolicyModelHelper> instances = new HashMap<ConfigVersion, MyPolicyModelHelper>();
	
	    private ConfigVersion configVersion = ConfigVersion.getDefault();
	    
	    
	    private MyPolicyModelHelper(ConfigVersion configVersion) {
	    	this.configVersion = configVersion;
		}
	    
		
	    public static final MyPolicyModelHelper getInstance(ConfigVersion configVersion) {
	        MyPolicyModelHelper instance = instances.get(configVersion);
	        if(instance == null) {
	        	instance = new MyPolicyModelHelper(configVersion);
	        	instances.put(configVersion, instance);
	        }
	        return instance;
	    }
	
	    
	    /**
	     * Creates, through PolicyModelHelper.createElement, the ExactlyOne under the policy and
	     * the All under it, using this instance's version QNames, and returns the All that
	     * assertions go into.
	     */
	    All createTopExactlyOneAll(Policy p) {
	        ExactlyOne eo = (ExactlyOne) createElement(p, PolicyQName.EXACTLYONE.getQName(configVersion), ExactlyOne.class, false);
	        return (All) createElement(eo, PolicyQName.ALL.getQName(configVersion), All.class, false);
	    }
	    
		/**
		 * Finds or creates the Policy for a binding or one of its operations, inputs, outputs or
		 * faults, attaches a PolicyReference to it and returns the top All. When the element has
		 * no resolvable policy, the name comes from its existing policy URI or is built from the
		 * binding and message names. An existing Policy with that ID is reused; otherwise a new
		 * Policy is added to the definitions.
		 */
		All createPolicy(WSDLComponent c, boolean addressing) {
	        WSDLModel model = c.getModel();
	        WSDLComponentFactory wcf = model.getFactory();
	        Definitions d = model.getDefinitions();

	        String policyName = null;
	        String msgName = null;

	        Policy policy = null;
	        
	        policy = MyPolicyModelHelper.getPolicyForElement(c);

	        if(policy == null) {

	        	// If it already exists in URI, use that
	            policyName = PolicyModelHelper.getPolicyUriForElement(c);

	            if (policyName == null) {

	        		// For binding OrderBinding the name becomes OrderBindingPolicy.
	        		if(c instanceof Binding) {     		
	        			policyName =  ((Binding) c).getName() + "Policy";                            
	        		}

	        		// An unnamed input takes the operation name plus _Input. For binding
	        		// OrderBinding, operation getOrder and an unnamed input, the name is
	        		// OrderBinding_getOrder_Input_Policy. The casts take the parent chain to be
	        		// input, then operation, then binding.
	        		if(c instanceof BindingInput) {     		
	        			msgName = ((BindingInput) c).getName();
	        			if(msgName == null) {
	        				msgName = (((BindingOperation) c.getParent()).getName()) + "_Input";
	                }
	        		Binding b = ((Binding)((WSDLComponent) c.getParent()).getParent());
	        		policyName =  b.getName() + "_".concat(msgName).concat("_").concat((POLICY));                            
	        		}

	        		if(c instanceof BindingOutput) {     		
	        			msgName = ((BindingOutput) c).getName();
	        			if(msgName == null) {
	        				msgName = (((BindingOperation) c.getParent()).getName()) + "_Output";
	                }
	        		Binding b = ((Binding)((WSDLComponent) c.getParent()).getParent());
	        		policyName =  b.getName() + "_".concat(msgName).concat("_").concat((POLICY));                            
	        		}                                                        

	        		if(c instanceof BindingFault) {     		
	        			msgName = ((BindingFault) c).getName();
	        			if(msgName == null) {
	        				msgName = (((BindingOperation) c.getParent()).getName()) + "_Fault";
	                }
	        		Binding b = ((Binding)((WSDLComponent) c.getParent()).getParent());
	        		policyName =  b.getName() + "_".concat(msgName).concat("_").concat((POLICY));                            
	        		}                                                        

	        		// Operations give binding_operation_Policy, for example
	        		// OrderBinding_getOrder_Policy.
	        		if(c instanceof BindingOperation) {     		
	        			msgName = ((BindingOperation) c).getName();
	        			if(msgName == null) {
	        				msgName = (((BindingOperation) c.getParent()).getName());
	                }
	        		Binding b = ((Binding) c.getParent());
	        		policyName =  b.getName() + "_".concat(msgName).concat("_").concat((POLICY));                            
	        		}                                                        
	            
	        	}
	        	
	        	List<Policy> policies = d.getExtensibilityElements(Policy.class);

	        	boolean isTransaction = model.isIntransaction();
	        	try {
	        		if (!isTransaction) {   			
	        			model.startTransaction();
	        		}

	        		// A Policy already carrying the chosen ID is reused. The element's first
	        		// PolicyReference, or a new one, is pointed at that ID and added to the
	        		// element.
	        		for (Policy p : policies) {
	        			if (policyName.equals(p.getID())) {

	        				List<PolicyReference> policyRefs = c.getExtensibilityElements(PolicyReference.class);
	        				PolicyReference policyRef;
	        				if (policyRefs != null && !policyRefs.isEmpty()) {
	        					policyRef = policyRefs.get(0);
	        				} else {
	        					policyRef = (PolicyReference) wcf.create(c, PolicyQName.POLICYREFERENCE.getQName(configVersion));
	        				}

	        				// The URI is a fragment reference to the ID; getPolicyForPolicyUri
	        				// strips the leading # again when resolving it.
	        				policyRef.setPolicyURI("#".concat(policyName));                                                                    
	                       c.addExtensibilityElement(policyRef);
	        				
	        				All all = createTopExactlyOneAll(p);
	        				// This branch adds the addressing 1.0 UsingAddressing assertion, while
	        				// the path below calls AddressingModelHelper for this instance's
	        				// version.
	        				if(c instanceof Binding && addressing) { 
	        					createElement(all, Addressing10WsdlQName.USINGADDRESSING.getQName(), Addressing10WsdlUsingAddressing.class, false);		
	        				}
	        				return all;                                            
	        			}
	        		}

	        		policy = (Policy) wcf.create (d, PolicyQName.POLICY.getQName(configVersion));
	        		// The ID ties the new policy to the reference created next, which points at
	        		// it.
	        		policy.setID(policyName);

	        		PolicyReference policyRef = null;
	        		policyRef = (PolicyReference) wcf.create(c, PolicyQName.POLICYREFERENCE.getQName(configVersion));
	        		policyRef.setPolicyURI("#".concat(policyName));
	        		c.addExtensibilityElement(policyRef);

	        		d.addExtensibilityElement(policy);
	        	
	        		
	        	} finally {
	        		// Ends only a transaction opened here; the return from inside the loop also
	        		// passes through this block.
	        		if (!isTransaction) model.endTransaction();
	        	}
	        	
	        } 
	        	
			// Reached with a policy the element already resolved to or with the one just created;
			// the ExactlyOne/All pair is created after the transaction above has ended.
			All all = createTopExactlyOneAll(policy);
			if(c instanceof Binding && addressing) {
				AddressingModelHelper.getInstance(configVersion).enableAddressing(all, false);                          
			}					
			return all;
	        
	    }   
		
	    
	    /**
	     * Strips a single leading #, then returns the first Policy whose ID equals the rest. For
	     * example, #OrderBindingPolicy finds the policy with ID OrderBindingPolicy. A null URI or
	     * no match gives null, and only policies directly under the definitions are searched.
	     */
	    public static Policy getPolicyForPolicyUri(String policyURI, Definitions d) {
	    
	        if (policyURI == null) return null;
	
	        if (policyURI.startsWith("#")) {
	            policyURI=policyURI.substring(1);
	        }
	
	        List<Policy> extPElems = d.getExtensibilityElements(Policy.class);
	        
	        for (Policy p : extPElems) {
	            String id = p.getID();
	            if (policyURI.equals(id)) {
	                return p;
	            }
	        }
	        return null;
	    }
	    
	    
	    /**
	     * Points the element at another policy. The first existing PolicyReference is removed,
	     * then a new one with policyURI is added. A null URI therefore only detaches that first
	     * reference, and any further references stay.
	     */
	    void attachPolicyToElement(String policyURI, WSDLComponent c) {
	    	if (c == null) return;
	        WSDLModel model = c.getModel();
	        boolean isTransaction = model.isIntransaction();
	        if (!isTransaction) {   			
	        	model.startTransaction();
	        }
	        WSDLComponentFactory wcf = model.getFactory();
	
	        try {
		        List<PolicyReference> policyRefs = c.getExtensibilityElements(PolicyReference.class);
		        PolicyReference ref = null;	
		        if (policyRefs != null && !policyRefs.isEmpty()) {
		        	ref = policyRefs.get(0);
		        	((WSDLComponent) ref.getParent()).removeExtensibilityElement(ref);
		        }
		        if (policyURI != null) {
		        	ref = (PolicyReference) wcf.create(c, PolicyQName.POLICYREFERENCE.getQName(configVersion));
		        	ref.setPolicyURI(policyURI);
		        	c.addExtensibilityElement(ref);
		        }
	        } finally {
		        if (!isTransaction) model.endTransaction();
			}
	    }
	    
	    
		/**
		 * Resolves the element's policy through the URI that PolicyModelHelper reads from it. It
		 * gives null when the element, its model, the definitions or the URI is missing, or when
		 * no policy has that ID.
		 */
		static Policy getPolicyForElement(WSDLComponent c) {
			if (c == null) return null;
	        WSDLModel model = c.getModel();
	        if (model != null) {
	        	String policyUri = PolicyModelHelper.getPolicyUriForElement(c);
		        Definitions d = model.getDefinitions();
		        if (d != null && policyUri != null) {
		            return getPolicyForPolicyUri(policyUri, d);
		        }
	        }
			return null;
		}
		
		/**
		 * Deletes both the element's policy from its parent and the element's first
		 * PolicyReference, inside one transaction. Both removals happen only when the definitions
		 * and a URI were found.
		 */
		static void removePolicyForElement(WSDLComponent c) {
			assert(c != null);
			
	        WSDLModel model = c.getModel();
	        if (model != null) {
	            String policyUri = PolicyModelHelper.getPolicyUriForElement(c);
			    Definitions d = model.getDefinitions();

			    boolean isTransaction = model.isIntransaction();
			    if (!isTransaction) {   			
			    	model.startTransaction();
			    }

			    try {

			    	if (d != null && policyUri != null) {
			    		Policy p = getPolicyForPolicyUri(policyUri, d);
			    		if (p != null) {
			    			((WSDLComponent) p.getParent()).removeExtensibilityElement(p);
			    		}

			    		List<PolicyReference> extPRefElems = c.getExtensibilityElements(PolicyReference.class);
			    		if (extPRefElems != null && !extPRefElems.isEmpty()) {
			    			PolicyReference pref = extPRefElems.get(0);					

			    			((WSDLComponent) pref.getParent()).removeExtensibilityElement(pref);
						}
					}

			    } finally {
			    	if (!isTransaction) model.endTransaction();
				}
	        }
		}

	    /**
	     * Unchecked cast to the caller's expected type; a mismatched class argument shows up as a
	     * ClassCastException where the result is assigned.
	     */
	    public <T extends WSDLComponent> T createElement(WSDLComponent c, QName qname, Class cl, boolean withPolicy) {
	    	return (T) PolicyModelHelper.getInstance(configVersion).createElement(c, qname, cl, withPolicy);
	    }
	    
	    
		/**
		 * With underPolicy, the search moves to the first Policy directly under the element. Only
		 * the first child of the given class is removed.
		 */
		static void removeElement(WSDLComponent c, Class cl, boolean underPolicy) {
			if (c == null) return;
			
			WSDLModel model = c.getModel();
			boolean isTransaction = model.isIntransaction();
			if (!isTransaction) model.startTransaction();

	        try {
	        	
	        	if (underPolicy) {
	        		List<Policy> policies = c.getExtensibilityElements(Policy.class);
	        		if (policies != null && !policies.isEmpty()) {
	        			c = policies.get(0);
	        		}
	        	}

	        	List<ExtensibilityElement> l = c.getExtensibilityElements(cl);
	        	if (l != null && !l.isEmpty()) {
	        		ExtensibilityElement tok = (ExtensibilityElement) l.get(0);				
	        		((WSDLComponent) tok.getParent()).removeExtensibilityElement(tok);
	        	}

	        } finally {
				if (!isTransaction) model.endTransaction();
			}
			
		}
		
		/**
		 * Detaches the element from its parent, inside a transaction opened here if none is
		 * running.
		 */
		static void removeElement(WSDLComponent c) {
			if (c == null) return;
			
			WSDLModel model = c.getModel();
			boolean isTransaction = model.isIntransaction();
			if (!isTransaction) model.startTransaction();
			
			try {
				((WSDLComponent) c.getParent()).removeExtensibilityElement((ExtensibilityElement)c);
			} finally {
				if (!isTransaction) model.endTransaction();
			}
		}
		
		
		/**
		 * Removes the element's policy and its reference once isEmpty finds no counted assertion
		 * left.
		 */
		static void cleanPolicies(WSDLComponent c) {
			Policy p = getPolicyForElement(c);
			if(p != null) {
				if(isEmpty(p)) {
					removePolicyForElement(c);
				}				
			}
		}
		

		/**
		 * Walks children depth-first. Policy, ExactlyOne and All are containers, and the first
		 * container child's result is returned as the answer. UsingAddressing and 1.3 Addressing
		 * elements are skipped, whatever they contain, and any other child means not empty. For
		 * example, Policy, ExactlyOne, All holding only UsingAddressing is empty; adding
		 * OptimizedMimeSerialization to that All makes it non-empty.
		 */
		static boolean isEmpty(WSDLComponent comp) {
			List<WSDLComponent> children = comp.getChildren();
			for(WSDLComponent c : children) {				
				if(c instanceof Policy || c instanceof All || c instanceof ExactlyOne) {
					return isEmpty(c);					
				}				
				if(c instanceof Addressing10WsdlUsingAddressing || c instanceof Addressing13WsdlAddressing) {
					continue;
				}
				
				return false;
			}
			return true;
		}
		

	    
	    	    
	    /**
	     * Finds the first extensibility element with the given QName, matched on namespace and
	     * local part. For a Policy, it searches ExactlyOne and then All when an ExactlyOne exists,
	     * otherwise the policy's own children. For other elements, underPolicy first moves to
	     * their nested Policy and scans that policy's direct children without descending into
	     * ExactlyOne, giving null if there is no such Policy.
	     */
	    public static ExtensibilityElement getTopLevelElement(WSDLComponent c, QName elementQName, boolean underPolicy) {
	        ExtensibilityElement e = null;
	
	        if (c == null) return null;
	
	        if (c instanceof Policy) {       	        
	            ExactlyOne eo = ((Policy)c).getExactlyOne();
	            if (eo == null) {
	            	List<ExtensibilityElement> extElements = c.getExtensibilityElements();
	            	if(extElements != null) {
			            for (ExtensibilityElement extElement :  extElements) {
			            	if(extElement.getQName().equals(elementQName)) {
			            		e = extElement;
			            		break;
			            	}
			            }	            		
	            	}
	            } else {
		            All all = eo.getAll();
		            if (all != null) {
		            	e = getTopLevelElement(all, elementQName, false);
		            }	            	
	            }
	        } else {
	 
	        	if(underPolicy) {
		            Policy p = (Policy)PolicyModelHelper.getTopLevelElement(c, Policy.class, false);
		            if (p == null) return null;
		
		            c = p;
	        	}
	
	            List<ExtensibilityElement> extElements = c.getExtensibilityElements();
            	if(extElements != null) {
		            for(ExtensibilityElement extElement : extElements) {
		            	if(extElement.getQName().equals(elementQName)) {
		            		e = extElement;
		            		break;
		            	}
		            }
            	}
	        }
	
	        return e;
	    }
	    
	    
	    /**
	     * With withPolicy, the element's nested Policy is obtained first through the generic
	     * createElement and becomes the parent. An existing child with the QName is then returned;
	     * otherwise one is created through the model factory and added. The named child is
	     * therefore not duplicated under the same parent.
	     */
	    public WSDLComponent createElement(WSDLComponent c, QName qname, boolean withPolicy) {
			if (c == null) return null;
	
			WSDLModel model = c.getModel();
			WSDLComponentFactory wcf = model.getFactory();
	    	
			boolean isTransaction = model.isIntransaction();
	        if (!isTransaction) model.startTransaction();	        
	        try {
		    	
		        if (withPolicy) {
		            c = createElement(c, PolicyQName.POLICY.getQName(configVersion), Policy.class, false);
		        }
		        
		        WSDLComponent t = null;	
	            List<ExtensibilityElement> extElements = c.getExtensibilityElements();
            	if(extElements != null) {
		            for (ExtensibilityElement extElement :  extElements) {
		            	if(extElement.getQName().equals(qname)) {
		            		t = extElement;
		            		break;
		            	}
		            }	            		
            	}
		        if (t == null) {
		            t = (WSDLComponent) wcf.create(c, qname);
		            c.addExtensibilityElement((ExtensibilityElement)t);
		        }
		    	
		        return t;
		    
	        } finally {
	        	if (!isTransaction) model.endTransaction();
			}
	    }    
	    	
	
	    
	    /**
	     * Walks up the parent chain to the nearest Policy ancestor, excluding the element itself,
	     * and returns null when the root is reached without finding one.
	     */
	    public static Policy getParentPolicy(WSDLComponent c) {
			if (c == null) return null;
			
			WSDLComponent currentComponent = c;
			while((currentComponent.getParent() != null) && (!(currentComponent.getParent() instanceof Policy))) {
				currentComponent = (WSDLComponent)currentComponent.getParent();
			}
			
			return (currentComponent.getParent() instanceof Policy) ? (Policy)currentComponent.getParent() : null;
	    }
	    
	}

}
