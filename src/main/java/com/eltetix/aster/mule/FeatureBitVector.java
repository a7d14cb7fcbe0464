package com.eltetix.aster.mule;

import java.util.BitSet;
import java.util.Vector;

public class FeatureBitVector {

    /**
     * Each constant's ordinal is its bit index in the vectors exchanged with the peer, so existing
     * constants must keep their order.
     */
    public enum FeatureSet {
        /* Used by test cases */
        TEST_FEATURE,

        /* Support for AT in mule */
        ANALYTIC_TABLES,

        /* Support for get_node_info */
        NODE_INFO,
        /* Support for ADFS type */
        ADFS_SUPPORT,
        
        /* Send Early Finish In case of Loader Work Order */
        LOADER_EARLY_EXIT,
        
        /* Support for Query Cancellation */
        QUERY_CANCELLATION,
        /* Add new Features above this. Keep FS_LAST as the last item always. */
        FS_LAST
    };

    public enum FeatureExists {
        FEATURE_EXISTS, FEATURE_DOES_NOT_EXISTS, FEATURE_UNKNOWN
    }

    /* Features supported by both endpoints */
    public BitSet commonFeatureBitVector = new BitSet(FeatureSet.FS_LAST.ordinal()+1);
    /* This is the local BitVector, to compare against incoming request features*/
    public BitSet localFeatureBitVector = new BitSet(FeatureSet.FS_LAST.ordinal()+1);
    /* Do we have anything common between two endpoints to work on ? */
    public boolean isFeatureImplementationSupportedAtOtherEndpoint;

    private static final Logger muleLogger_ = Logger.getLogger(FeatureBitVector.class);

    /* TODO: Cache the result */
    public FeatureExists isFeatureSupportedByBothEndpoints(FeatureSet featureNumber) {
        // FEATURE_UNKNOWN means the peer sent no features at all, which is distinct from the peer
        // lacking one feature.
        if (!isFeatureImplementationSupportedAtOtherEndpoint) {
            return FeatureExists.FEATURE_UNKNOWN;
        }
        try {
            if (commonFeatureBitVector.get(featureNumber.ordinal()) == true) {
                return FeatureExists.FEATURE_EXISTS;
            }
        } catch (IndexOutOfBoundsException e) {
            return FeatureExists.FEATURE_DOES_NOT_EXISTS;
        }
        return FeatureExists.FEATURE_DOES_NOT_EXISTS;
    }

    /**
     * Replaces the caller's contents with the local features packed into 32-bit words; a null
     * vector is ignored.
     */
    public void pushLocalFeature(Vector<Integer> featureVectorPtr) {
        if (featureVectorPtr == null) {
            return;
        }
        featureVectorPtr.clear();
        featureVectorPtr.addAll(convertBitSetToIntVec(localFeatureBitVector));
    }

    /**
     * @param receivedFeatureBitVectorPtr - FeatureBitVector sent by the server
     * */
    public FeatureBitVector(Vector<Integer> receivedFeatureBitVectorPtr) {
        initFeatureSet(receivedFeatureBitVectorPtr);
    }

    /**
     * @param receivedFeatureBitVectorPtr - FeatureBitVector sent by the server
     **/
    public void initFeatureSet(Vector<Integer> receivedFeatureBitVectorPtr) {
        // Lets consider that Client is intelligent..
        localFeatureBitVector.set(FeatureSet.TEST_FEATURE.ordinal());
        // The local bits are 0 and 5, which pack into the single word 33.
        localFeatureBitVector.set(FeatureSet.QUERY_CANCELLATION.ordinal());

       //Add a log message , indicating the features that server is sending
        if (receivedFeatureBitVectorPtr != null) {
            for (int i=0;i < receivedFeatureBitVectorPtr.size(); ++i) {
               muleLogger_.info("Received from server " + receivedFeatureBitVectorPtr.get(i));
            }
        } else {
            muleLogger_.info("receivedFeatureBitVectorPtr is NULL");
        }

        /* Is the other Endpoint has any feature compiled in ? */
        if ( (receivedFeatureBitVectorPtr != null) &&
             (receivedFeatureBitVectorPtr.size() != 0)) {
            isFeatureImplementationSupportedAtOtherEndpoint = true;
        } else {
            // A null or empty vector leaves the common set unchanged, so every lookup returns
            // FEATURE_UNKNOWN.
            isFeatureImplementationSupportedAtOtherEndpoint = false;
            return;
        }

        BitSet receivedFeatureBitSet = convertIntVecToBitSet(
                                               receivedFeatureBitVectorPtr);
        // OR copies the received bits in, then AND keeps only the ones also set locally.
        this.commonFeatureBitVector.or(receivedFeatureBitSet);
        this.commonFeatureBitVector.and(this.localFeatureBitVector);
        return;
    }


    public static int SIZE_OF_UINT32_IN_BITS = 32;
    /* Assumption is that BitSet::length is a multiple of 32 */
    /* TODO: Test the correctness more rigorously */
    public static Vector<Integer> convertBitSetToIntVec(BitSet b) {
        // Bits are packed least significant first, 32 per word, and bit 31 makes the int negative.
        // An empty BitSet still yields one word, 0.
        Vector<Integer> ivec = new Vector<Integer>();
        Integer value = 0;
        int count = 0;

        for(int i=0; i < b.length(); i++) {
            if ((i%SIZE_OF_UINT32_IN_BITS == 0) && (i != 0)) {
                ivec.add(value);
                value = 0;
                count = 0;
            }
            value = value | (b.get(i)  ? (1<< count): 0);
            count++;
        }
        // add the last, possibly partial, word
        ivec.add(value);
        return ivec;
    }

    /**
     * Bit c of word i becomes index i*32+c, so [33] sets bits 0 and 5. intVec must not be null.
     */
    public static BitSet convertIntVecToBitSet(Vector<Integer> intVec) {
        int bitsetCounter = 0;
        BitSet bitSet =  new BitSet(intVec.size() * SIZE_OF_UINT32_IN_BITS);
        for(int i=0;i < intVec.size(); ++i) {
            int intVecValue = intVec.get(i);
            for(int count=0;count < SIZE_OF_UINT32_IN_BITS; ++count) {
                int mask = 1 << count;
                if ((intVecValue & mask) == mask) {
                    bitSet.set(bitsetCounter);
                }
                bitsetCounter++;
            }
        }
        return bitSet;
    }
};
