/*
 * Declares the callbacks a storage plugin supplies: an applicability test per DicomElement, a name
 * that the manager logs, and two apply methods that get the element, the NIMDataElement, the
 * plugin-enabled stream and an item position.
 */
package de.melledor.meditec.nim.communication.impl.storage;

import de.melledor.meditec.nim.data.NIMDataElement;

import java.io.IOException;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.VR;

public interface StorageOutputStreamPlugin {

    void applyChangesToDicomElementAndSendIt(DicomElement dicomElement, NIMDataElement nimDataElement, PluginEnabledDicomOutputStreamFromDcm4Che pdos, int itemPosition) throws IOException;

    boolean isApplicable(DicomElement dicomElement);

    String getPluginName();

    void applyChangesToHeaderAndSendIt(DicomElement e, NIMDataElement nimDataElement, PluginEnabledDicomOutputStreamFromDcm4Che outputStream, int tag, VR vr, int len, int itemPosition) throws IOException;
}
