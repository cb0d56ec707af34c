package com.BrasaLin.Application;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

/**
 * Gives the FLEXlm library this vendor's name, public keys, seeds and default key strength by
 * overriding VendorInfo.
 */
public class LicenseVendorInfo extends VendorInfo implements FlexlmConstants 
{
    public LicenseVendorInfo() throws FlexlmException 
    { 
	super(); 
    }
    
    /**
     * Returns the FLEXlm vendor name.
     */
    public String getVendorName() 
    { 
        // Every FlexlmPublicKey below is built with this name, so changing it changes the vendor
        // bound to all three keys.
        return "CANONGEO"; 
    }

        /**
         * Returns the public key for the given key strength index.
         *
         * @param index - index of key to return
         * @return returns the PublicKey associated with index, or null for an unknown index
         */
        public PublicKey getPublicKey(int index) 
        {
                // Only indices 2, 3 and 4 have keys. Any other index returns null.
                switch(index) {
                case 2:
                        return new FlexlmPublicKey(getVendorName(), 
                                "46BF4261F5618F8490AD6DF68EB89544");
                case 3:
                        return new FlexlmPublicKey(getVendorName(), 
                                "45C3766B4F0121C89E7EDEB3FE282BC0CB725366D9B3");
                case 4:
                        return new FlexlmPublicKey(getVendorName(), 
                                "460B7641DA2B875A9C85E6729AE5DDA1E8B5940FA2F67B1201B1B7FA68DF05");
                default:
                        return null;
                }
        }       

	/**
	* Returns integer encoding of the seed values.
	*
	* @return The seeds.
        */
	public int[] getEncryptionSeeds() 
	{
        // placeholder: vendor encryption seeds
        return new int[] { 0, 0 };
    }	

	/**
	* Returns the 4 number encoding of the vendor key.
	*
	* @return The encoded vendor key.
	*/
	public int[] getVendorKeys() 
	{
        // placeholder: vendor keys
        return new int[] { 0, 0, 0, 0 };
    }

	/**
	* Returns the CRO keys.
	*
	* @return The CRO keys.
        */
	public int[] getCroKeys() 
	{
       // placeholder: CRO keys
       return new int[] { 0, 0 };
    }

	/**
	* Returns the default key strength index.
	*
        * @return The strength.
        */
	public int getDefaultStrength() 
	{  
       // Must name an index that getPublicKey handles. Index 2 has a key, so a new default needs a
       // matching case there.
       return 2;
    }
}
