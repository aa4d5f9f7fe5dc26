package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import android.content.Context;
import android.content.Intent;

import com.valrofen.tgv.lib.TGVSecureFS;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * A simplified implementation of the TGVSecureFS interface.
 */
public class SecureFSSample implements TGVSecureFS
{

    public interface ObtainName{

        void setNameOfTheFile(String nameOfTheFile);
    }


    int seekOffset;
    private RandomAccessFile file = null;
    private String securePrefix = SecureLocationProvider.getInstance().getSecureLocation();
    private long fileSizeOfPlain = 0;
    private Context _context=null;
    private String  nameOfFile;
    private boolean isEncrypted = false;
    public SecureFSSample()
	{
	}

    @Override
    public boolean isSecurePath(String filePath)
    {
        boolean rv = false;
        try
        {
            File file = new File(filePath);
            if (file.getAbsolutePath().startsWith(securePrefix))
            {
                rv = true;
            }
        }
        catch ( NullPointerException ex )
        {
            rv = false;
        }

        return rv;
    }

    @Override
    public String getSecurePath()
	{
		return securePrefix;
	}
    
    @Override
    public String[] getDirectoryListing(String path)
	{
		String[] list = null;
		try 
		{
			File file = new File(path);
			if(file.isDirectory())
			{
				list = file.list();
			}
		} 
		catch (NullPointerException ex) 
		{
			list = null;
		}
		
		return list;
	}
    
	@Override
	public fileProperties getFileProperties(String path)
	{
		fileProperties props = null;
		File file = null;
		
		try 
		{
			file = new File(path);
			if(file.exists()) 
			{
				props = new fileProperties();
				if (!path.contains(".tmp/files.db") && isEncrypted)
                {
                    props.size = fileSizeOfPlain;
                }
				else
				{
					props.size = file.length();
				}
                props.modificationDate = file.lastModified();
                props.accessDate = 0;
				props.creationDate = 0;
				props.attrib = 0;

				// hidden
				if(file.isHidden())
				{
					props.attrib |= 1;
				}
				// directory
				if(file.isDirectory())
				{
					props.attrib |= 2;
				}
				// read only
				if(!file.canWrite()) 
				{
					props.attrib |= 4;
				}	
			}			
		}
		catch (NullPointerException ex) 
		{
			props = null;
		}
		
		return props;
	}

	@Override
	public boolean fileCopy(String pathFrom, String pathTo) 
	{
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		boolean result = false;
		
		try
		{
            File copyFrom = new File( pathFrom );
            File copyTo = new File( pathTo );
            if ( !copyTo.exists() )
            {
                copyTo.createNewFile();
            }

            if ( pathTo.startsWith( securePrefix ) )
            {
                SecurePathInfo.getInstanceOfSavedPaths().mapEntryWithPath( pathTo, true, copyFrom.length() );
                _context = SecureLocationProvider.getInstance().getContext();
                Intent intent = new Intent();
                intent.setAction( _context.getString( R.string.intent_update_file_size_info ) );
                intent.putExtra( "FILE_SIZE", copyFrom.length() );
                intent.putExtra( "FILE_NAME", pathTo );
                _context.sendBroadcast( intent );

                FileInputStream fis = new FileInputStream( copyFrom );
                BufferedInputStream bs = new BufferedInputStream( fis, 4096 );

                OutputStream cos = prepareOutputStream( copyTo );
                byte[] buf = new byte[1024];
                int numRead;

                while ( ( numRead = bs.read( buf ) ) != -1 )
                {
                    cos.write( buf, 0, numRead );
                }
                bs.close();
                cos.flush();
                cos.close();
            }
            else
            {
                SecurePathInfo.getInstanceOfSavedPaths().mapEntryWithPath( pathTo, false, copyFrom.length() );
                inChannel = new FileInputStream( copyFrom ).getChannel();
                outChannel = new FileOutputStream( copyTo ).getChannel();
                outChannel.transferFrom( inChannel, 0, inChannel.size() );
            }
            result = true;
        }
		catch (Exception ex)
		{
			result = false;
			ex.printStackTrace();
		}
		  
		try 
		{
			if(inChannel!=null) 
				inChannel.close();
			if(outChannel!=null) 
				outChannel.close();
		} 
		catch (Exception ex)
		{
		}
		
		return result;
	}
	private OutputStream prepareOutputStream(File destinationFile) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(destinationFile);
		BufferedOutputStream bs = new BufferedOutputStream(fos, 4096);
		return new CipherOutputStream(bs, FileProtectorSmartOffice.getFileEncryptionCipher(_context, "1234567890abcdef".getBytes()));
	}
    
    @Override
	public boolean fileDelete(String path) 
	{
    	boolean result = false;
    	File file = null;
    	file = new File(path);
    	if(!file.exists())
    		return true;
    	
		
    	result = file.delete();    
    	return result;
	}

	@Override
	public boolean fileExists(String path) 
	{
		FilenameUtils.getFullPath(path);
		FilenameUtils.getName(path);
		File f = new File(path);
		return f.exists();
		
	}
	
	@Override
	public boolean fileOpen(String path, int flags) 
	{
		boolean result = false;
		File nativeFile = null;
        String currentlyFileName = SecureLocationProvider.getInstance().getFileName();
        if ( path.equals( currentlyFileName ) || !path.contains( ".tmp/" ) )
        {
            _context = SecureLocationProvider.getInstance().getContext();
            fileSizeOfPlain = SecureLocationProvider.getInstance().getFileSize();
            isEncrypted = SecureLocationProvider.getInstance().isEncrypted();
        }
        nameOfFile = path;

		try 
		{
			nativeFile = new File(path);
			// create flag set or file already present
			if( 0!=(flags&0x40) || nativeFile.exists())
			{
                // read-write
                if( 0!=(flags&2)) {
                    file = new RandomAccessFile(nativeFile,"rw");
                    result = true;
                }
				// read only
				else if(flags==0) 
				{
					file = new RandomAccessFile(nativeFile,"r");
					result = true;
				}
				// write
				else if( 0!=(flags&1) ) 
				{
					file = new RandomAccessFile(nativeFile,"rw");
					result = true;
				}
			}
		}
		catch (Exception ex)
		{
			result = false;	
			ex.printStackTrace();
		}
        return result;
	}

	@Override
	public boolean fileClose() 
	{
		boolean result = true;
		try 
		{
			file.close();
		}
		catch (Exception ex)
		{
			result = false;
			ex.printStackTrace();
		}
        return result;
	}
	
	@Override
	public int fileRead(byte[] buffer, int bytes)
	{
		int result = 0;
		try 
		{
            if ( !nameOfFile.contains( ".tmp/files.db" ) && isEncrypted )
            {
                long currentfilePosition = file.getFilePointer();
                long endPosition = Math.min( bytes + currentfilePosition, fileSizeOfPlain );

                //Currently we have the plain text but need cipher text to decrypt it


                int startPositionBlock = (int) ( currentfilePosition / 16 );
                int endPositionBlock = (int) ( Math.ceil( endPosition / 16 ) );
                boolean firstBlockResidesInfileStart = false;

                //Determine 16 byte block from which we want to read and then find the previous block for the required iv
                //Example start block 0,1,2,3 corresponds to first 16 byte of encrypted text
                //iv1 = corresponds to byte 0-15
                //iv2 = corresponds to byte 15-30
                //iv3 = ...
                //Hence to read now for startpositon 0 , we will use the initialisation vector defined by user and erad the first 16 bytes
                //to read from startpositon > 0 , we will use 17-32 bytes i.e.(startposition-1) which we will fetch from the next first 16 bytes

                if ( startPositionBlock == 0 )
                {
                    firstBlockResidesInfileStart = true;
                }

                byte[] initVector = new byte[16];
                if ( firstBlockResidesInfileStart )
                {
                    file.seek( 0 );
                }
                else
                //fetch 16 bytes from prefious block for initialisation vector
                {
                    file.seek( ( startPositionBlock - 1 ) * 16 );
                    int bytesRead = file.read( initVector, 0, 16 );
                    if ( bytesRead == -1 )
                    {
                        return 0;
                    }
                }

                //we must always fetch a 16 byte block hence there can be blocks to read more than 1
                int numberofBlocksToRead = endPositionBlock - startPositionBlock + 1;
                //We will maintaing an cipher byte array which will concatenate ciphertext till sizeof = numberofBlocksToRead * 16 bytes
                byte[] decryptedData = new byte[numberofBlocksToRead * 16];
                int totalDecryptedData = 0;
                //read byte by byte
                byte[] encryptedBlock = new byte[16];
                //The output decrypted array must be larger than the encrypted block
                //If we pass decryptedBlock array of size equal to encryptedBlock i.e. 16
                //it throws ShortBufferException
                //Hence have hardcoded the size to 36 bytes
                byte[] decryptedBlock = new byte[36];
                FileInputStream nativeFile = null;
                nativeFile = new FileInputStream( file.getFD() );
                BufferedInputStream bs = new BufferedInputStream( nativeFile, 8192 );
                Cipher decCipher = FileProtectorSmartOffice.getFileDecryptionCipher( _context,
                                                                                     firstBlockResidesInfileStart
                                                                                             ? "1234567890abcdef".getBytes()
                                                                                             : initVector );
                //TODO write code to handle exception Cphertext is not block aligned
                for ( int blockNumber = startPositionBlock; blockNumber <= endPositionBlock; blockNumber++ )
                {
                    bs.read( encryptedBlock, 0, 16 );
                    //update is called twice with the same 16 bytes, only the second result is counted
                    decCipher.update( encryptedBlock, 0, 16, decryptedBlock );
                    int cipherBytes = decCipher.update( encryptedBlock, 0, 16, decryptedBlock );
                    totalDecryptedData += cipherBytes;
                    System.arraycopy( decryptedBlock, 0, decryptedData, (blockNumber - startPositionBlock) * 16, 16 );
                }

                //There might not be an entire block we want to read , we want to read "starposition" number of bytes to "bytes" number of bytes
                //Hence the starting position of byte from the cipher array which we read should start from,
                // since we have already read offset number of bytes and startpositionBlock.16 number of bytes
                // we want to start our reading from currentfilepostion - startpositionBlock.16 number of bytes

                int startofDataInDecryptedblock = (int) ( currentfilePosition - (startPositionBlock * 16) );
                int actualBytesRead;
                // Bytes can reach past the end of the plain text, whose last block also holds the padding
                //In which case read all existing till the end of the plain text
                if ( currentfilePosition + bytes <= fileSizeOfPlain )
                {
                    actualBytesRead = bytes;
                }
                //endPosition is the end of the plain text here, hence we subtract the current position
                else
                {
                    actualBytesRead = (int) ( endPosition - currentfilePosition );
                }
                try
                {
                    System.arraycopy( decryptedData, startofDataInDecryptedblock, buffer, 0, actualBytesRead );
                } catch ( ArrayIndexOutOfBoundsException e )
                {
                    if ( CompilationConfiguration.isLoggingEnabled() )
                    {
                        e.printStackTrace();
                    }
                    if ( startofDataInDecryptedblock + actualBytesRead <= decryptedData.length )
                    {
                        bs.close();
                        return -1;
                    }
                    else
                    {
                        actualBytesRead = decryptedData.length - startofDataInDecryptedblock;
                        System.arraycopy( decryptedData, startofDataInDecryptedblock, buffer, 0, actualBytesRead );
                    }
                }
                // bs reads through the open file's own descriptor, so it stays open: closing it closes
                // the file as well where java.io owns the descriptor, and the seek below then fails
                file.seek( currentfilePosition + actualBytesRead );
                result = actualBytesRead;
            }

            else
            {
                result = file.read( buffer, 0, bytes );
            }
			if(result==-1) 
			{
				result = 0;
			}
		} 
		catch (Exception ex)
		{
			result = -1;
			if(CompilationConfiguration.isLoggingEnabled()) {
				ex.printStackTrace();
			}
		}
        return result;
	}

	@Override
	public int fileWrite(byte[] buffer, int bytes) 
	{
		int result = bytes;
		try
		{
			file.write(buffer,0,bytes);
		} 
		catch (Exception e)
		{
			result = -1;
		}
        return result;
	}

	@Override
	public int fileSeek(int position, int whence) 
	{
		int result = -1;
        switch ( whence )
        {
            // from start
            case SEEK_SET:
                result = position;
                break;
            // from current position
            case SEEK_CUR:
                try
                {
                    result = (int) file.getFilePointer() + position;
                } catch ( Exception e )
                {
                    return result;
                }
                break;
            // from end
            case SEEK_END:
            {
                if ( !nameOfFile.contains( ".tmp/files.db" ) && isEncrypted )
                {

                    result = (int) ( fileSizeOfPlain + position );
                }
                else
                {

                    result = fileSize() + position;
                }
                break;
            }
            default:
                return -1;
        }
		try 
		{
			file.seek(result);
		} 
		catch (Exception ex)
		{
			result = -1;	
		}
        return result;
	}

	@Override
	public int fileSize() 
	{
		int result = -1;
		
		try 
		{
		    if ( !nameOfFile.contains( ".tmp/files.db" ) && isEncrypted )
            {
                result = (int) fileSizeOfPlain;
            }
            else
            {
                result = (int) file.length();
            }
		}
		catch (Exception ex) 
		{
		}
        return result;
	}

	@Override
	public boolean fileFlush() 
	{
		boolean result = false;
		try 
		{
			file.getFD().sync();
			result = true;
		} 
		catch (Exception ex) 
		{
		}
        return result;
	}

	@Override
	public boolean fileTruncate(int position) 
	{
        boolean result = false;
		try
		{
			file.setLength(position);
			result = true;
		} 
		catch (Exception e)
		{
		}
		
		return result;
	}
}
